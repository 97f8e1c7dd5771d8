// Stand-in VPAID 2.0 creative: shows a coloured slate for its duration (5 s), then stops.
var getVPAIDAd = function () {
  var subscribers = {}, slot, timer;
  function fire(name) { (subscribers[name] || []).forEach(function (f) { f(); }); }
  return {
    handshakeVersion: function () { return '2.0'; },
    initAd: function (width, height, viewMode, bitrate, creativeData, environmentVars) {
      slot = environmentVars.slot;
      fire('AdLoaded');
    },
    startAd: function () {
      slot.innerHTML = '<div style="width:100%;height:100%;background:#2196F3"></div>';
      fire('AdStarted');
      timer = setTimeout(function () { fire('AdStopped'); }, 5000);
    },
    stopAd: function () { clearTimeout(timer); fire('AdStopped'); },
    skipAd: function () { clearTimeout(timer); fire('AdSkipped'); },
    subscribe: function (fn, name) { (subscribers[name] = subscribers[name] || []).push(fn); },
    unsubscribe: function (fn, name) { subscribers[name] = (subscribers[name] || []).filter(function (f) { return f !== fn; }); }
  };
};
