// Replays the code changes that jlab0.JPlay writes into jplay-X.htm: each event is
// {time:T, code:[ops]}, or a report {time:T, F7:n, F6:n, p:percent, code:[]}.
var jplayChanges = [];
var jplayCodes = [];
var jplayTimer = null;

// Applies the ops of one event in order, as JPlay.diffCodes writes them.
function jplayApply(lines, ops) {
  for (var k = 0; k < ops.length; k++) {
    var op = ops[k];
    if (op[0] == 'I') lines.splice(op[1], 0, op[2]);
    else if (op[0] == 'D') lines.splice(op[1], 1);
    else if (op[0] == 'R') lines[op[1]] = op[2];
  }
}

function initJPlay(fileName, changes) {
  jplayChanges = changes;
  var lines = [];
  jplayCodes = [''];   // jplayCodes[n] is the code after the first n events
  for (var n = 0; n < changes.length; n++) {
    jplayApply(lines, changes[n].code);
    jplayCodes.push(lines.join('\n'));
  }
  document.write('<b>' + fileName + '</b><br>'
    + '<input type="range" id="jplaySlider" min="0" max="' + changes.length + '" style="width:70%"'
    + ' oninput="jplayShow(this.value)"> <button id="jplayPlay" onclick="jplayPlay()">Play</button>'
    + ' <span id="jplayInfo"></span><pre id="jplayCode"></pre>');
  jplayShow(changes.length);
}

// Shows the code as it stands after event n (0 is before the first event).
function jplayShow(n) {
  n = +n;
  document.getElementById('jplaySlider').value = n;
  var info = n + '/' + jplayChanges.length, c = jplayChanges[n - 1];
  if (c) {
    info += ', time: ' + c.time;
    if (c.F7 != null) info += ', F7: ' + c.F7;
    if (c.F6 != null) info += ', F6: ' + c.F6;
    if (c.p != null) info += ', p: ' + c.p + '%';
  }
  document.getElementById('jplayInfo').innerHTML = info;
  document.getElementById('jplayCode').innerHTML = jplayCodes[n];
}

// Steps through the events from the one shown (or from the start when at the end); a
// second click stops.
function jplayPlay() {
  var button = document.getElementById('jplayPlay');
  if (jplayTimer) {
    clearInterval(jplayTimer);
    jplayTimer = null;
    button.innerHTML = 'Play';
    return;
  }
  if (+document.getElementById('jplaySlider').value >= jplayChanges.length) jplayShow(0);
  button.innerHTML = 'Stop';
  jplayTimer = setInterval(function () {
    var n = +document.getElementById('jplaySlider').value;
    if (n >= jplayChanges.length) jplayPlay();
    else jplayShow(n + 1);
  }, 500);
}

// Shows the code as of time t: the last event whose time is not later.
function jplayShowTime(t) {
  var n = 0;
  for (var k = 0; k < jplayChanges.length; k++)
    if (+jplayChanges[k].time <= t) n = k + 1;
  jplayShow(n);
}

// One time slider above the replay frames ifr1, ifr2, ... of a student's page.
function initJPlayGlobalView() {
  document.write('<div>Time: <input type="range" id="jplayGlobal" style="width:70%"'
    + ' oninput="jplayGlobalShow(this.value)"> <span id="jplayGlobalTime"></span></div>');
  window.addEventListener('load', jplayGlobalRange);
}

function jplayFrames() {
  var frames = [];
  for (var i = 1; document.getElementById('ifr' + i); i++)
    frames.push(document.getElementById('ifr' + i).contentWindow);
  return frames;
}

// Sets the slider from the earliest to the latest event time of all frames.
function jplayGlobalRange() {
  var lo = Infinity, hi = -Infinity, frames = jplayFrames();
  for (var i = 0; i < frames.length; i++) {
    var changes = frames[i].jplayChanges || [];
    for (var k = 0; k < changes.length; k++) {
      lo = Math.min(lo, +changes[k].time);
      hi = Math.max(hi, +changes[k].time);
    }
  }
  if (lo > hi) return;
  var slider = document.getElementById('jplayGlobal');
  slider.min = lo;
  slider.max = hi;
  slider.value = hi;
  document.getElementById('jplayGlobalTime').innerHTML = hi;
}

function jplayGlobalShow(t) {
  var frames = jplayFrames();
  for (var i = 0; i < frames.length; i++)
    if (frames[i].jplayShowTime) frames[i].jplayShowTime(+t);
  document.getElementById('jplayGlobalTime').innerHTML = t;
}
