// meeting-lobby.js — 会议大厅：显示标题和"进入会议"（创建者自动进入），等待主持人审批后交给 meetingWindow。
(function () {
  var N = window.meetingNative;
  var cfg = N.config();
  var $ = function (id) { return document.getElementById(id); };
  var joining = false;

  function say(text) { $('lobby-status').textContent = text; }

  function join() {
    if (joining || document.body.classList.contains('leaving')) return;
    joining = true;
    $('join').disabled = true;
    say('正在进入会议…');
    N.request('meeting', { action: 'join' }).then(function (res) {
      joining = false;
      if (document.body.classList.contains('leaving')) return;
      if (res && res.approvalRequired) {
        say('等待主持人同意');
        $('join').hidden = true;
        setTimeout(join, 5000); // ask again until the host lets us in
        return;
      }
      window.meetingWindow.start(res || {});
    }, function (e) {
      joining = false;
      say('进入会议失败：' + e.message);
      $('join').hidden = false;
      $('join').disabled = false;
      $('join').textContent = '重新进入';
    });
  }

  var title = cfg.title || '畅聊会议';
  $('title').textContent = title;
  $('lobby-title').textContent = title;
  $('join').onclick = join;
  if (cfg.creationEntry) document.addEventListener('DOMContentLoaded', join);
})();
