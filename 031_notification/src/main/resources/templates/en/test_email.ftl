<@i18n>Test message from ${service.name}</@i18n>
<html><body>
<p><@i18n>This message shows that ${service.name} can send mail.</@i18n></p>
</body></html>
