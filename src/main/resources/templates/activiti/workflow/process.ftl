<!DOCTYPE html>
<html>
<head><title>我的申请</title><#include "/activiti/common.ftl"></head>
<body>
<h3>我的申请 <a href="applyForm?id=${processModel.id!}">发起审批</a> <a href="todo">待办</a> <a href="todoed">已办</a></h3>
<table id="list"></table>
<script>
var cols = [<#list tableColumns as c>['${c.model}', '${c.label!c.model}'], </#list>['title', '标题'], ['__end', '已结束']];
get('processList?id=${processModel.id!}&processDefinitionKey=${processModel.processDefinitionKey!}&pageSize=100').then(function (res) {
    table('list', res.data.rows, cols, function (row) {
        return '<a href="history?procInsId=' + row.processInstanceId + '">详情</a> <a href="displayProcess?procInsId=' + row.processInstanceId + '">流程图</a>';
    });
});
</script>
</body>
</html>
