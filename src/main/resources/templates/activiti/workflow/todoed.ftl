<!DOCTYPE html>
<html>
<head><title>已办任务</title><#include "/activiti/common.ftl"></head>
<body>
<h3>已办任务 <a href="todo">待办</a></h3>
<table id="list"></table>
<script>
get('todoedList?pageSize=100').then(function (res) {
    table('list', res.data.rows, [['processName', '流程'], ['taskName', '任务'], ['endDate', '完成时间']], function (row) {
        return '<a href="history?procInsId=' + row.processInstanceId + '">详情</a> <a href="displayProcess?procInsId=' + row.processInstanceId + '">流程图</a>';
    });
});
</script>
</body>
</html>
