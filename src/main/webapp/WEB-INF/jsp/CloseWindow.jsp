<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>BPM Portal</title></head>
<body>
<p>Done.</p>
<script type="text/javascript">
  if (window.opener && !window.opener.closed) {
    window.opener.location.reload();
  }
  window.close();
</script>
</body>
</html>
