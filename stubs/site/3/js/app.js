document.querySelector('h1').addEventListener('click', function () {
    Analytics.trackCustomAction('title_click', document.title);
});
