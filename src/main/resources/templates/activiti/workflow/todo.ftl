<!DOCTYPE html>
<html>
<head><title>待办任务</title><#include "/activiti/common.ftl"></head>
<body>
<h3>待办任务 <a href="todoed">已办</a></h3>
<table id="list"></table>
<script>
get('todoList?pageSize=100').then(function (res) {
    table('list', res.data.rows, [['processName', '流程'], ['taskName', '任务'], ['startDate', '开始时间']], function (row) {
        return '<a href="acceptForm?procInsId=' + row.processInstanceId + '&taskId=' + row.taskId + '">审批</a>';
    });
});
</script>
</body>
</html>
