<!DOCTYPE html>
<html>
<head><title>流程图</title><#include "/activiti/common.ftl"></head>
<body>
<div id="images"></div>
<script>
// 第一张高亮当前节点，第二张高亮走过的节点
get(base + 'task/image?procInsId=' + param('procInsId')).then(function (res) {
    document.getElementById('images').innerHTML = res.data.map(function (image) {
        return '<p><img src="data:image/png;base64,' + image + '"></p>';
    }).join('');
});
</script>
</body>
</html>
