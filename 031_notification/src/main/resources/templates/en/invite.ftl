<@i18n>${inviter} invites you to ${service.name}</@i18n>
<html><body>
<p><@i18n>Hello,</@i18n></p>
<p><@i18n>${inviter?html} invites you to join ${service.name}. Accept the invitation and set your password here:</@i18n> <a href="${inviteUrl}">${inviteUrl}</a></p>
</body></html>
