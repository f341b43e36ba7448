// Immersive translation: each paragraph of the article gets its translation shown under it.
// Translations come from the app through AndroidAsyncRequest.request(workId, text, onSuccess, onError).
(function () {
    if (window.__immersiveTranslatorRunning) return;
    window.__immersiveTranslatorRunning = true;
    var content = document.getElementById('article-content');
    if (!content || !window.AndroidAsyncRequest) return;
    var blocks = content.querySelectorAll('p, h1, h2, h3, h4, h5, h6, li, blockquote, figcaption');
    var pending = {};
    var next = 0;
    window.__immersiveDone = function (id, text) {
        var block = pending[id];
        delete pending[id];
        if (!block || !text) return;
        var el = document.createElement(block.tagName === 'LI' ? 'div' : block.tagName);
        el.className = 'immersive-translation';
        el.textContent = text;
        if (block.tagName === 'LI') block.appendChild(el);
        else block.parentNode.insertBefore(el, block.nextSibling);
    };
    for (var i = 0; i < blocks.length; i++) {
        var text = blocks[i].innerText || blocks[i].textContent;
        if (!text || !text.trim()) continue;
        var id = 'b' + (next++);
        pending[id] = blocks[i];
        var ok = '__immersiveOk_' + id, err = '__immersiveErr_' + id;
        window[ok] = (function (id) { return function (result) { window.__immersiveDone(id, result); }; })(id);
        window[err] = (function (id) { return function (message) { delete pending[id]; console.log('translation failed: ' + message); }; })(id);
        AndroidAsyncRequest.request('Translation', blocks[i].innerHTML, ok, err);
    }
})();
