<!DOCTYPE html>
<html>
<head><title>审批详情</title><#include "/activiti/common.ftl"></head>
<body>
<form id="form">${template.form}</form>
<h3>审批记录 <a href="#" id="image">流程图</a></h3>
<table id="list"></table>
<script>
fill(document.getElementById('form'), {${template.data} });
var procInsId = '${procInsId!}';
document.getElementById('image').href = base + 'workflow/displayProcess?procInsId=' + procInsId;
get(base + 'task/historyFlow?procInsId=' + procInsId).then(function (res) {
    table('list', res.data, [['name', '任务'], ['assignee', '审批人'], ['comment', '审批意见'], ['endDate', '完成时间']]);
});
</script>
</body>
</html>
