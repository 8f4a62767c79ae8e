// Seitenseite der Synchronisierung; PlayerActivity führt das Skript nach jedem onPageFinished aus.
(function () {
  // Ein zweites Einfügen in dieselbe Seite installiert nichts doppelt.
  if (window.__sybeMexApplyRemote) return;

  var sync = window.AndroidSync;
  var bridgeMethods = { play: 'onLocalPlay', pause: 'onLocalPause', seeked: 'onLocalSeek' };
  // Events, die __sybeMexApplyRemote selbst auslöst; sie gehen nicht zurück an den Raum.
  var expected = { play: 0, pause: 0, seeked: 0 };

  // Capture am document erreicht auch Videos, die die Seite erst später einfügt.
  Object.keys(bridgeMethods).forEach(function (type) {
    document.addEventListener(type, function (event) {
      var video = event.target;
      if (!video || video.tagName !== 'VIDEO') return;
      if (expected[type] > 0) {
        expected[type]--;
        return;
      }
      sync[bridgeMethods[type]](video.currentTime);
    }, true);
  });

  window.__sybeMexApplyRemote = function (type, time) {
    var video = document.querySelector('video');
    if (!video) return;
    if (time !== null && time !== undefined) {
      expected.seeked++;
      video.currentTime = time;
    }
    if (type === 'play' && video.paused) {
      expected.play++;
      video.play();
    } else if (type === 'pause' && !video.paused) {
      expected.pause++;
      video.pause();
    }
  };

  var lastUrl = null;
  function reportUrl() {
    if (location.href === lastUrl) return;
    lastUrl = location.href;
    sync.onLocalNavigate(lastUrl);
  }

  // Single-Page-Seiten wechseln die URL über die History.
  ['pushState', 'replaceState'].forEach(function (name) {
    var original = history[name];
    history[name] = function () {
      var result = original.apply(this, arguments);
      reportUrl();
      return result;
    };
  });
  window.addEventListener('popstate', reportUrl);
  reportUrl();
})();
