<!DOCTYPE html>
<html>
<head><title>业务数据</title><#include "/activiti/common.ftl"></head>
<body>
<h3>业务数据 <a href="todo">待办</a> <a href="todoed">已办</a></h3>
<table id="list"></table>
<script>
var id = '${processModel.id!}';
var cols = [['id', '编号'], <#list tableColumns as c>['${c.field}', '${c.label!c.field}'], </#list>['check_status', '审批状态'], ['process_title', '流程标题']];
post('businessApplyList', 'id=' + id + '&pageSize=100').then(function (res) {
    table('list', res.data.rows, cols, function (row) {
        return '<a href="' + id + '/applyForm?businessId=' + row.id + '">提交审批</a>'
            + (row.process_instance_id ? ' <a href="' + id + '/businessHistory?businessId=' + row.id + '">详情</a>' : '');
    });
});
</script>
</body>
</html>
