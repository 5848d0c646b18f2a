document.addEventListener('click', function(event) {
    var link = event.target instanceof Element ? event.target.closest('a[download]') : null;
    if (!link) return;
    var url = new URL(link.href, location.href);
    if (url.origin !== location.origin || !photoPath.test(url.pathname)) return;
    event.preventDefault();
    FlowlinePhotoAlbum.postMessage(JSON.stringify({url: url.href, name: link.getAttribute('download')}));
}, true);
