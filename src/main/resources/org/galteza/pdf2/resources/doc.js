// Document-level JavaScript, run once for each PDF with "this" as the document object.
// __pdf is the PDF and app the application object (see app.js).

if (typeof __field == "undefined") {
    for (var k in app.__lib) this[k] = app.__lib[k];
}

function getField(cName) {
    var f = __pdf.getForm().getElement(String(cName));
    return f == null ? null : __field(f);
}

function __destroy() {
}
