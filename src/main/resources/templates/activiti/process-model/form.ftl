<!DOCTYPE html>
<html>
<head><title>流程模型</title><#include "/activiti/common.ftl"></head>
<body>
<#assign m = processModelEntity!{}>
<form id="form">
    <input type="hidden" name="id" value="${m.id!}">
    模型名称 <input name="pdName" value="${m.pdName!}"><br>
    业务表 <input name="pdTable" value="${m.pdTable!}"><br>
    类型 <input name="pdType" value="${m.pdType!}"><br>
    字段json<br><textarea name="pdJson" rows="5" cols="100">${m.pdJson!}</textarea><br>
    模型表单<br><textarea name="pdForm" rows="5" cols="100">${m.pdForm!}</textarea><br>
    <button type="button" onclick="post(this.form.id.value ? 'update' : 'save', new URLSearchParams(new FormData(this.form)).toString()).then(show)">保存</button>
    <a href="index">返回</a>
</form>
</body>
</html>
