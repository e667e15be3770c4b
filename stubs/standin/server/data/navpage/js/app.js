// Stand-in for the app's server: the personal centre page's script, in a folder of the nav-page zip.
function SetUserName(nick, gold, ybGold, avatar) {
	document.getElementById('nick').innerText = nick;
	document.getElementById('gold').innerText = gold + ' / ' + ybGold;
	document.getElementById('avatar').src = avatar;
}
function SetIsVip(isVip, leftDays) { document.getElementById('vip').innerText = isVip == '1' ? ('VIP ' + leftDays) : ''; }
function SetIsZanZhu(isPatner) { document.getElementById('patner').innerText = isPatner == '1' ? '赞助会员' : ''; }
function SetNotificationText(text) { document.getElementById('notice').innerText = text; }
function CertificatePage(id) { player.OnPageCertificated(id); }
