<@i18n>Verify your email address for ${service.name}</@i18n>
<html><body>
<p><@i18n>Hello ${user.name?html},</@i18n></p>
<p><@i18n>please confirm that ${user.email?html} is your email address:</@i18n> <a href="${verificationUrl}">${verificationUrl}</a></p>
</body></html>
