// Page translation: the text of each paragraph of the article is replaced by its translation.
// Translations come from the app through AndroidAsyncRequest.request(workId, text, onSuccess, onError).
(function () {
    if (window.__pageTranslatorRunning) return;
    window.__pageTranslatorRunning = true;
    var link = document.createElement('link');
    link.rel = 'stylesheet';
    link.href = 'https://news.reader.example/js/translate/translateelement.css';
    document.head.appendChild(link);
    var content = document.getElementById('article-content');
    if (!content || !window.AndroidAsyncRequest) return;
    var banner = document.createElement('div');
    banner.className = 'translate-banner';
    banner.textContent = 'Translating\u2026';
    content.parentNode.insertBefore(banner, content);
    var blocks = content.querySelectorAll('p, h1, h2, h3, h4, h5, h6, li, blockquote, figcaption');
    var left = 0;
    function finish() {
        if (--left <= 0) banner.textContent = 'Translated';
    }
    for (var i = 0; i < blocks.length; i++) {
        var text = blocks[i].innerText || blocks[i].textContent;
        if (!text || !text.trim()) continue;
        left++;
        var ok = '__pageOk_' + i, err = '__pageErr_' + i;
        window[ok] = (function (block) { return function (result) { if (result) block.textContent = result; finish(); }; })(blocks[i]);
        window[err] = function (message) { console.log('translation failed: ' + message); finish(); };
        AndroidAsyncRequest.request('Translation', blocks[i].innerHTML, ok, err);
    }
    if (left === 0) banner.textContent = 'Nothing to translate';
})();
