${subject}
<html><body>
${htmlText}
<#if unsubscribeURL?has_content><p><a href="${unsubscribeURL}"><@i18n>Unsubscribe</@i18n></a></p></#if>
</body></html>
