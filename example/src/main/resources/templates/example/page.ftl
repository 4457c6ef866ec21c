<!DOCTYPE html>
<html>
<head>
	<meta charset="utf-8">
	<title>${title}</title>
	<link rel="stylesheet" href="/static/example/bundled/style.css">
</head>
<body>
	<h1>${title}</h1>
	<p>Rendered at ${time}.</p>
</body>
</html>
