// meeting-native.js — Promise wrapper around the window.MeetingNative bridge (config, request/meetingReply, lifecycle calls).
(function () {
  var nextId = 1;
  var pending = {};

  function bridge() { return window.MeetingNative; }
  function call(name) {
    var b = bridge();
    if (b && typeof b[name] === 'function') b[name]();
  }

  // Native answers every request with window.meetingReply(id, value, error); value is already parsed JSON.
  window.meetingReply = function (id, value, error) {
    var p = pending[id];
    if (!p) return;
    delete pending[id];
    if (error != null) p.reject(new Error(String(error)));
    else p.resolve(value);
  };

  window.meetingNative = {
    config: function () {
      try { return JSON.parse(bridge().config()) || {}; } catch (e) { return {}; }
    },
    request: function (op, payload) {
      return new Promise(function (resolve, reject) {
        var b = bridge();
        if (!b) { reject(new Error('原生接口不可用')); return; }
        var id = nextId;
        nextId = nextId >= 9999999999 ? 1 : nextId + 1; // plain 1..10 digit integer, no leading zeros
        pending[id] = { resolve: resolve, reject: reject };
        b.request(String(id), op, JSON.stringify(payload || {}));
      });
    },
    joined: function () { call('joined'); },
    ended: function () { call('ended'); },
    close: function () { call('close'); },
    minimize: function () { call('minimize'); },
    back: function () { call('back'); }
  };
})();
