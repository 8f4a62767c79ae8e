// Runs the real src/main/assets/inject.js against a tiny stand-in for the page objects it touches.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const script = fs.readFileSync(__dirname + '/../../main/assets/inject.js', 'utf8');

function page() {
  const listeners = {};
  const fire = (type) => (listeners[type] || []).forEach((fn) => fn({ target: video }));
  const on = (type, fn) => (listeners[type] ||= []).push(fn);
  let time = 0;
  const video = {
    tagName: 'VIDEO',
    paused: true,
    get currentTime() { return time; },
    set currentTime(t) { time = t; fire('seeked'); },
    play() { video.paused = false; fire('play'); },
    pause() { video.paused = true; fire('pause'); },
  };
  const sent = [];
  const window = vm.createContext({
    AndroidSync: {
      onLocalPlay: (t) => sent.push(['play', t]),
      onLocalPause: (t) => sent.push(['pause', t]),
      onLocalSeek: (t) => sent.push(['seek', t]),
      onLocalNavigate: (u) => sent.push(['navigate', u]),
    },
    location: { href: 'https://example.test/home' },
    addEventListener: (type, fn) => on('window:' + type, fn),
    // Capture: so videos that the site adds later are reached too.
    document: { addEventListener: (type, fn, capture) => capture && on(type, fn), querySelector: () => video },
    history: { pushState(state, title, url) { window.location.href = url; } },
  });
  window.window = window;
  vm.runInContext(script, window);
  return { window, video, sent, fire };
}

test('local play, pause and seek reach the bridge with the time, once even if injected twice', () => {
  const p = page();
  vm.runInContext(script, p.window);
  p.video.currentTime = 5;
  p.video.play();
  p.video.pause();
  assert.deepStrictEqual(p.sent, [['navigate', 'https://example.test/home'], ['seek', 5], ['play', 5], ['pause', 5]]);
});

test('applied remote events are not echoed, later local ones are', () => {
  const p = page();
  p.sent.length = 0;
  p.window.__sybeMexApplyRemote('play', 3);
  p.window.__sybeMexApplyRemote('seek', 42);
  p.window.__sybeMexApplyRemote('pause', 12);
  assert.deepStrictEqual([p.video.paused, p.video.currentTime, p.sent], [true, 12, []]);
  p.video.currentTime = 20;
  assert.deepStrictEqual(p.sent, [['seek', 20]]);
});

test('the URL is reported at start and on history changes', () => {
  const p = page();
  p.window.history.pushState({}, '', 'https://example.test/watch/2');
  p.window.location.href = 'https://example.test/home';
  p.fire('window:popstate');
  assert.deepStrictEqual(p.sent.map((s) => s[1]),
    ['https://example.test/home', 'https://example.test/watch/2', 'https://example.test/home']);
});
