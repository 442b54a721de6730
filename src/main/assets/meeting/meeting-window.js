// meeting-window.js — 会中控制：LiveKit 媒体、成员、邀请、最小化、横屏、离开/结束会议。
(function () {
  var N = window.meetingNative;
  var cfg = N.config();
  var $ = function (id) { return document.getElementById(id); };
  var LK = null, room = null, meeting = {}, tiles = {};
  var micOn = true, camOn = false, joined = false, finishing = false;

  function status(text) { $('status').textContent = text || ''; }

  // ---- 参会者画面 ----
  function key(p) { return room && p === room.localParticipant ? 'local' : p.identity; }
  function tile(id, name) {
    if (!tiles[id]) {
      var el = document.createElement('div');
      el.className = 'tile novideo';
      var avatar = document.createElement('div');
      avatar.className = 'avatar';
      avatar.textContent = (name || '?').slice(0, 1);
      var label = document.createElement('span');
      label.className = 'name';
      label.textContent = name || id;
      el.appendChild(avatar);
      el.appendChild(label);
      $('grid').appendChild(el);
      tiles[id] = el;
    }
    return tiles[id];
  }
  function participantTile(p) { return key(p) === 'local' ? tile('local', '我') : tile(p.identity, p.name || p.identity); }
  function dropTile(id) { if (tiles[id]) { tiles[id].remove(); delete tiles[id]; } }
  function attach(track, p) {
    var t = participantTile(p);
    var el = track.attach();
    if (track.kind === 'video') {
      t.querySelectorAll('video').forEach(function (v) { v.remove(); });
      if (key(p) === 'local') el.className = 'mirror';
      t.insertBefore(el, t.firstChild);
      t.classList.toggle('novideo', !!track.isMuted);
    } else {
      t.appendChild(el);
    }
  }
  function detach(track, p) {
    track.detach().forEach(function (el) { el.remove(); });
    if (track.kind === 'video' && tiles[key(p)]) tiles[key(p)].classList.add('novideo');
  }
  function setVideoMuted(pub, p, muted) {
    if (pub.kind === 'video' && tiles[key(p)]) tiles[key(p)].classList.toggle('novideo', muted);
  }

  // ---- 媒体连接 ----
  function connectMedia() {
    var media;
    N.request('meeting', { action: 'media' }).then(function (m) {
      media = m;
      LK = window.LivekitClient;
      if (!LK || !media || !media.url) throw new Error('no media');
      return N.request('ice', {}).catch(function () { return []; });
    }).then(function (ice) {
      room = new LK.Room({ adaptiveStream: true, dynacast: true });
      var E = LK.RoomEvent;
      room.on(E.TrackSubscribed, function (track, pub, p) { attach(track, p); });
      room.on(E.TrackUnsubscribed, function (track, pub, p) { detach(track, p); });
      room.on(E.LocalTrackPublished, function (pub, p) { if (pub.track && pub.kind === 'video') attach(pub.track, p); });
      room.on(E.LocalTrackUnpublished, function (pub, p) { if (pub.track) detach(pub.track, p); });
      room.on(E.TrackMuted, function (pub, p) { setVideoMuted(pub, p, true); });
      room.on(E.TrackUnmuted, function (pub, p) { setVideoMuted(pub, p, false); });
      room.on(E.ParticipantConnected, participantTile);
      room.on(E.ParticipantDisconnected, function (p) { dropTile(p.identity); });
      room.on(E.Disconnected, function () { if (!finishing) status('媒体连接已断开'); });
      return room.connect(media.url, media.token, { rtcConfig: { iceServers: Array.isArray(ice) ? ice : [] } });
    }).then(function () {
      status('');
      (room.remoteParticipants || room.participants || new Map()).forEach(participantTile);
      applyMic();
      if (camOn) applyCam();
    }).catch(function () {
      if (room) room.disconnect();
      room = null;
      status('媒体服务器连接失败');
    });
  }
  function applyMic() {
    if (!room) return;
    room.localParticipant.setMicrophoneEnabled(micOn).catch(function () { status('无法使用麦克风'); });
  }
  function applyCam() {
    if (!room) { status('媒体未连接，无法打开摄像头'); return; }
    tile('local', '我').classList.toggle('novideo', !camOn);
    room.localParticipant.setCameraEnabled(camOn).catch(function () {
      camOn = false;
      $('cam').classList.remove('on');
      status('无法使用摄像头');
    });
  }

  // ---- 底部弹出列表 ----
  function sheet(title, items) {
    $('sheet-title').textContent = title;
    var list = $('sheet-list');
    list.textContent = '';
    items.forEach(function (it) {
      var el = document.createElement(it.onClick ? 'button' : 'div');
      if (!it.onClick) el.className = 'row';
      el.textContent = it.text;
      if (it.onClick) el.onclick = function () { $('sheet').hidden = true; it.onClick(); };
      list.appendChild(el);
    });
    $('sheet').hidden = false;
  }
  function showMembers() {
    sheet('成员', [{ text: '加载中…' }]);
    N.request('members', {}).then(function (list) {
      list = list || [];
      sheet('成员（' + list.length + '）', list.map(function (m) {
        return { text: m.displayName || m.username || m.userId };
      }));
    }, function (e) { sheet('成员', [{ text: '加载失败：' + e.message }]); });
  }
  function showInvite() {
    sheet('邀请参会', [{ text: '加载中…' }]);
    var none = function () { return []; };
    Promise.all([N.request('groups', {}).catch(none), N.request('people', {}).catch(none)]).then(function (r) {
      var items = (r[0] || []).map(function (c) { return { text: '群聊 · ' + c.title, onClick: function () { invite(c); } }; })
        .concat((r[1] || []).map(function (c) { return { text: '联系人 · ' + c.title, onClick: function () { invite(c); } }; }));
      sheet('邀请参会', items.length ? items : [{ text: '没有可邀请的聊天' }]);
    });
  }
  function invite(chat) {
    var body = '会议邀请：' + (meeting.title || cfg.title || '畅聊会议') + '\n开会时间：即刻开始\nchangliao://meeting/' +
      (meeting.roomId || cfg.roomId) + '/' + (meeting.meetingId || cfg.meetingId);
    N.request('send', { roomId: chat.roomId, body: body }).then(function () {
      status('已邀请：' + chat.title);
    }, function (e) { status('邀请发送失败：' + e.message); });
  }

  // ---- 离开 / 结束 ----
  function finish(action) {
    if (finishing) return;
    finishing = true;
    document.body.classList.add('leaving');
    status(action === 'end' ? '正在结束会议…' : '正在离开会议…');
    var timeout = new Promise(function (resolve) { setTimeout(resolve, 8000); });
    Promise.race([N.request('meeting', { action: action }), timeout]).then(function () {
      done();
    }, function (e) {
      if (action === 'end') { // the meeting goes on: stay in it
        finishing = false;
        document.body.classList.remove('leaving');
        status('结束会议失败：' + e.message);
      } else {
        done();
      }
    });
  }
  function done() {
    if (room) room.disconnect();
    room = null;
    N.ended();
    N.close();
  }

  // ---- 按钮 ----
  $('back').onclick = function () { N.back(); };
  $('menu').onclick = function () {
    var items = [{ text: '会议：' + (meeting.title || cfg.title || '畅聊会议') },
      { text: '会议号：' + (meeting.meetingId || cfg.meetingId || '—') }];
    if (joined) items.push({ text: '成员', onClick: showMembers }, { text: '邀请', onClick: showInvite });
    sheet('会议信息', items);
  };
  $('sheet-close').onclick = function () { $('sheet').hidden = true; };
  $('sheet').onclick = function (e) { if (e.target === this) this.hidden = true; };
  $('mic').onclick = function () {
    micOn = !micOn;
    this.textContent = micOn ? '静音' : '取消静音';
    this.classList.toggle('off', !micOn);
    applyMic();
  };
  $('cam').onclick = function () {
    camOn = !camOn;
    this.classList.toggle('on', camOn);
    applyCam();
  };
  $('members').onclick = showMembers;
  $('invite').onclick = showInvite;
  $('minimize').onclick = function () { N.minimize(); };
  $('landscape').onclick = function () {
    var btn = this, on = !document.body.classList.contains('fullscreen-media');
    N.request('orientation', { mode: on ? 'landscape' : 'portrait' }).then(function () {
      document.body.classList.toggle('fullscreen-media', on);
      btn.textContent = on ? '退出全屏' : '全屏观看';
    }, function (e) { status('切换横屏失败：' + e.message); });
  };
  $('leave').onclick = function () { finish('leave'); };
  $('end').onclick = function () { if (confirm('确定结束会议？所有人都将离开。')) finish('end'); };

  // Called by the lobby with the join answer.
  window.meetingWindow = {
    start: function (res) {
      if (joined) return;
      joined = true;
      meeting = res.meeting || {};
      $('title').textContent = meeting.title || cfg.title || '畅聊会议';
      $('end').hidden = !cfg.creationEntry;
      document.body.classList.add('in-meeting');
      tile('local', '我');
      N.joined();
      status('正在连接媒体服务器…');
      connectMedia();
    }
  };
})();
