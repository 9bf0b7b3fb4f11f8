<!DOCTYPE html>
<html>
<head><title>审批记录</title><#include "/activiti/common.ftl"></head>
<body>
<table id="list"></table>
<p><a href="../workflow/displayProcess?procInsId=${procInsId!}">流程图</a></p>
<script>
get('historyFlow?procInsId=${procInsId!}').then(function (res) {
    table('list', res.data, [['name', '任务'], ['assignee', '审批人'], ['comment', '审批意见'], ['startDate', '开始时间'], ['endDate', '完成时间']]);
});
</script>
</body>
</html>
