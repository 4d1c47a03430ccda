// Shared script of the lyric style pages and of the ambient background page. Each page names its
// global in the data-global attribute of this script tag and picks its look with a body class
// (lyrics.css); the calls are the same for every style. Plain JS, no modules, so the global exists
// as soon as the page has loaded.
(function () {
    'use strict';
    var globalName = document.currentScript.dataset.global;
    var root = document.documentElement;
    var DEFAULT_THEME = ['#2b2e3b', '#3b3149', '#24373f', '#412d39'];

    // Puts the cover colours into --c0..--c3; fewer colours repeat, none gives the dark default.
    function applyTheme(colors) {
        var list = (Array.isArray(colors) ? colors : []).filter(function (c) {
            return typeof c === 'string' && c.length > 0;
        });
        if (!list.length) list = DEFAULT_THEME;
        for (var i = 0; i < 4; i++) root.style.setProperty('--c' + i, list[i % list.length]);
    }

    function add(parent, tag, cls, text) {
        var e = document.createElement(tag);
        e.className = cls;
        if (text != null) e.textContent = text;
        parent.appendChild(e);
        return e;
    }

    function lyricsPage() {
        var list = add(document.body, 'div', 'lyrics');
        var lines = [], rows = [], current = -2;
        var basePos = 0, baseAt = 0, playing = false, frame = 0;

        function now() {
            return basePos + (playing ? performance.now() - baseAt : 0);
        }

        // Word timings carry no order guarantee: an end at or before the start fills at once.
        function progress(word, t) {
            if (t < word.startMs) return 0;
            var length = word.endMs - word.startMs;
            return length <= 0 || t >= word.endMs ? 1 : (t - word.startMs) / length;
        }

        function fill(row, t, state) {
            row.spans.forEach(function (span) {
                var p = state < 0 ? 1 : state > 0 ? 0 : progress(span.word, t);
                p = Math.round(p * 1000) / 1000;
                if (span.p !== p) {
                    span.p = p;
                    span.style.setProperty('--p', p);
                }
            });
        }

        function build(data) {
            lines = (Array.isArray(data) ? data : []).filter(Boolean);
            list.textContent = '';
            current = -2;
            var firstAgent = null;
            lines.forEach(function (l) { if (firstAgent == null && l.agent) firstAgent = l.agent; });
            rows = lines.map(function (line) {
                line.startMs = +line.startMs || 0;
                var row = add(list, 'div', 'line');
                var main = add(row, 'div', 'main');
                var words = line.words && line.words.length ? line.words
                    // Without word timing the whole line is one word that lights when it starts.
                    : [{ startMs: line.startMs, endMs: line.startMs, text: line.text || '' }];
                row.spans = words.map(function (w) {
                    var span = add(main, 'span', 'w', w.text || '');
                    span.word = { startMs: +w.startMs || 0, endMs: +w.endMs || 0 };
                    return span;
                });
                if (line.backgroundVocal) add(row, 'div', 'bg', line.backgroundVocal);
                if (line.romanization) add(row, 'div', 'roman', line.romanization);
                if (line.translation) add(row, 'div', 'tr', line.translation);
                // A second singer's lines sit on the other side in the duet-aware styles.
                if (line.agent && line.agent !== firstAgent) row.classList.add('duet');
                return row;
            });
            render();
        }

        // Moves the list so the focused line's middle sits at the style's --focus share of the height.
        function focus() {
            var row = rows[Math.max(current, 0)];
            var y = row ? row.offsetTop + row.offsetHeight / 2 : 0;
            var share = parseFloat(getComputedStyle(document.body).getPropertyValue('--focus')) || 0.4;
            list.style.transform = 'translateY(' + Math.round(window.innerHeight * share - y) + 'px)';
        }

        function render() {
            var t = now(), index = -1;
            for (var i = 0; i < lines.length && lines[i].startMs <= t; i++) index = i;
            if (index !== current) {
                current = index;
                // Before the first line starts nothing is current, but the first line is in focus.
                var anchor = Math.max(index, 0);
                rows.forEach(function (row, i) {
                    row.classList.toggle('current', i === index);
                    row.classList.toggle('past', i < index);
                    row.classList.toggle('future', i > index);
                    row.style.setProperty('--d', Math.min(Math.abs(i - anchor), 8));
                    fill(row, t, i < index ? -1 : i > index ? 1 : 0);
                });
                focus();
            } else if (rows[index]) {
                fill(rows[index], t, 0);
            }
        }

        function loop() {
            frame = 0;
            render();
            if (playing) frame = requestAnimationFrame(loop);
        }

        window.addEventListener('resize', focus);
        return {
            setLyrics: build,
            setPosition: function (ms, isPlaying) {
                basePos = +ms || 0;
                baseAt = performance.now();
                playing = !!isPlaying;
                render();
                if (playing && !frame) frame = requestAnimationFrame(loop);
            },
            setShowTranslation: function (show) {
                document.body.classList.toggle('no-tr', !show);
                focus();
            },
            setScale: function (scale) {
                root.style.setProperty('--scale', scale > 0 ? scale : 1);
                focus();
            },
            setTheme: applyTheme
        };
    }

    // Soft blobs in the cover colours drifting over black; paused playback slows them down and an
    // inactive page stops its frames altogether.
    function ambientPage() {
        var blobs = [0, 1, 2, 3].map(function (i) {
            var blob = add(document.body, 'div', 'blob');
            blob.style.background = 'radial-gradient(circle, var(--c' + i + ') 0%, transparent 68%)';
            return blob;
        });
        var active = true, playing = false, clock = 0, last = 0, frame = 0;

        function draw(timestamp) {
            frame = 0;
            if (!active) return;
            // A long gap (hidden page) counts as one frame, so the blobs do not jump.
            var dt = last ? Math.min(timestamp - last, 50) : 16;
            last = timestamp;
            clock += dt * (playing ? 1 : 0.25) / 1000;
            blobs.forEach(function (blob, i) {
                var x = 50 + 28 * Math.sin(clock * (0.13 + i * 0.04) + i * 1.7);
                var y = 50 + 28 * Math.cos(clock * (0.11 + i * 0.03) + i * 2.3);
                var s = 1 + 0.2 * Math.sin(clock * 0.2 + i);
                blob.style.transform = 'translate(' + (x - 50) + 'vw,' + (y - 50) + 'vh) scale(' + s.toFixed(3) + ')';
            });
            frame = requestAnimationFrame(draw);
        }

        function setActive(value) {
            active = !!value;
            last = 0;
            if (active && !frame) frame = requestAnimationFrame(draw);
            if (!active && frame) {
                cancelAnimationFrame(frame);
                frame = 0;
            }
        }

        setActive(true);
        return {
            setActive: setActive,
            setTheme: applyTheme,
            setPlaying: function (value) { playing = !!value; }
        };
    }

    applyTheme([]);
    window[globalName] = globalName === 'MusicDeckAmbient' ? ambientPage() : lyricsPage();
})();
