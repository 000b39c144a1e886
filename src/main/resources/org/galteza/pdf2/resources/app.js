// Application-level JavaScript, loaded once per JSEngine by the script backends.
// It builds the "app" object and the "event" object of each run, and the AF* functions
// that Acrobat forms call from their format, keystroke, validate and calculate actions.
// The work is done by the JSCoreMethods object passed to __createApp.

var __core = null;      // the JSCoreMethods
var __current = null;   // the JSEvent being run

function __str(v) {
    return v == null ? null : String(v);
}

function __createApp(core) {
    __core = core;
    var app = {
        alert: function(cMsg, nIcon, nType, cTitle) {
            if (cMsg != null && typeof cMsg == "object" && cMsg.cMsg != null) {
                nIcon = cMsg.nIcon; nType = cMsg.nType; cTitle = cMsg.cTitle; cMsg = cMsg.cMsg;
            }
            return __core.appAlert(__str(cMsg), nIcon || 0, nType || 0, __str(cTitle) || "", null, null);
        },
        beep: function() { __core.appBeep(); },
        response: function(cQuestion, cTitle, cDefault, bPassword, cLabel) {
            return __str(__core.appResponse(__str(cQuestion), __str(cTitle), __str(cDefault), !!bPassword, __str(cLabel)));
        }
    };
    Object.defineProperty(app, "viewerType", { get: function() { return __str(__core.appViewerType()); } });
    Object.defineProperty(app, "viewerVariation", { get: function() { return __str(__core.appViewerVariation()); } });
    Object.defineProperty(app, "viewerVersion", { get: function() { return __core.appViewerVersion(); } });
    // Where a backend runs each document in a scope of its own (javax.script), doc.js copies
    // these into it
    app.__lib = { __str: __str, __field: __field, console: console, AFMakeNumber: AFMakeNumber,
        AFMergeChange: AFMergeChange, AFNumber_Format: AFNumber_Format, AFNumber_Keystroke: AFNumber_Keystroke,
        AFPercent_Format: AFPercent_Format, AFPercent_Keystroke: AFPercent_Keystroke,
        AFSpecial_Format: AFSpecial_Format, AFSpecial_Keystroke: AFSpecial_Keystroke,
        AFDate_FormatEx: AFDate_FormatEx, AFDate_Format: AFDate_Format, AFDate_KeystrokeEx: AFDate_KeystrokeEx,
        AFDate_Keystroke: AFDate_Keystroke, AFRange_Validate: AFRange_Validate, AFSimple_Calculate: AFSimple_Calculate };
    return app;
}

var console = {
    println: function(s) { __core.consolePrintln(__str(s)); },
    show: function() { __core.consoleShow(); },
    hide: function() { __core.consoleHide(); },
    clear: function() { __core.consoleClear(); }
};

// A field of the form, as scripts see it
function __field(f) {
    var o = {};
    Object.defineProperty(o, "name", { get: function() { return __str(f.getForm().getName(f)); } });
    Object.defineProperty(o, "value", {
        get: function() { var v = f.getValue(); return v == null ? "" : String(v); },
        set: function(v) { f.setValue(__str(v)); }
    });
    Object.defineProperty(o, "readonly", { get: function() { return f.isReadOnly(); }, set: function(b) { f.setReadOnly(!!b); } });
    Object.defineProperty(o, "required", { get: function() { return f.isRequired(); }, set: function(b) { f.setRequired(!!b); } });
    return o;
}

function __createEvent(e, app) {
    __current = e;
    var ev = {};
    Object.defineProperty(ev, "value", { get: function() { return __str(e.getValue()); }, set: function(v) { e.setValue(__str(v)); } });
    Object.defineProperty(ev, "change", { get: function() { return __str(e.getChange()); }, set: function(v) { e.setChange(__str(v)); } });
    Object.defineProperty(ev, "rc", { get: function() { return e.getRc(); }, set: function(v) { e.setRc(!!v); } });
    Object.defineProperty(ev, "selStart", { get: function() { return e.getSelStart(); }, set: function(v) { e.setSelStart(v); } });
    Object.defineProperty(ev, "selEnd", { get: function() { return e.getSelEnd(); }, set: function(v) { e.setSelEnd(v); } });
    Object.defineProperty(ev, "changeEx", { get: function() { return __str(e.getChangeEx()); } });
    Object.defineProperty(ev, "commitKey", { get: function() { return e.getCommitKey(); } });
    Object.defineProperty(ev, "fieldFull", { get: function() { return e.getFieldFull(); } });
    Object.defineProperty(ev, "keyDown", { get: function() { return e.getKeyDown(); } });
    Object.defineProperty(ev, "modifier", { get: function() { return e.getModifier(); } });
    Object.defineProperty(ev, "shift", { get: function() { return e.getShift(); } });
    Object.defineProperty(ev, "willCommit", { get: function() { return e.getWillCommit(); } });
    Object.defineProperty(ev, "name", { get: function() { return __str(e.getName()); } });
    Object.defineProperty(ev, "type", { get: function() { return __str(e.getType()); } });
    Object.defineProperty(ev, "targetName", { get: function() { return __str(e.getTargetName()); } });
    Object.defineProperty(ev, "target", { get: function() { var t = e.getTarget(); return __isWidget(t) ? __field(t.getField()) : t; } });
    Object.defineProperty(ev, "source", { get: function() { var t = e.getSource(); return __isWidget(t) ? __field(t.getField()) : t; } });
    return ev;
}

function __isWidget(t) {
    return t != null && t.getField !== undefined;
}

// ---- AF functions (Acrobat form helpers)

function AFMakeNumber(v) {
    if (v == null) return null;
    var n = parseFloat(String(v).replace(/,/g, "."));
    return isNaN(n) ? null : n;
}

function AFMergeChange(e) {
    return __str(__core.AFMergeChange(__current));
}

function AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend) {
    __core.AFNumber_Format(__current, nDec, sepStyle, negStyle, currStyle, __str(strCurrency), !!bCurrencyPrepend);
}

function AFNumber_Keystroke(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend) {
    var v = AFMergeChange(__current);
    if (v == null || v.length == 0) return;
    // Digits, one decimal separator and a leading minus; grouping only in the committed value
    var dec = (sepStyle == 2 || sepStyle == 3) ? "," : ".";
    var ok = __current.getWillCommit()
        ? !isNaN(Number(v.split(dec == "," ? "." : ",").join("").replace(dec, ".")))
        : new RegExp("^-?[0-9]*\\" + dec + "?[0-9]*$").test(v);
    if (!ok) {
        __core.appBeep();
        __current.setRc(false);
    }
}

function AFPercent_Format(nDec, sepStyle) {
    __core.AFPercent_Format(__current, nDec, sepStyle);
}

function AFPercent_Keystroke(nDec, sepStyle) {
    AFNumber_Keystroke(nDec, sepStyle, 0, 0, "", true);
}

function AFSpecial_Format(psf) {
    __core.AFSpecial_Format(__current, psf);
}

function AFSpecial_Keystroke(psf) {
    var v = AFMergeChange(__current);
    if (v != null && !/^[0-9 ()\-]*$/.test(v)) {
        __core.appBeep();
        __current.setRc(false);
    }
}

function AFDate_FormatEx(cFormat) {
    __core.AFDate_FormatEx(__current, __str(cFormat));
}

function AFDate_Format(pdf) {
    __core.AFDate_Format(__current, pdf);
}

function AFDate_KeystrokeEx(cFormat) {
    __core.AFDate_KeystrokeEx(__current, __str(cFormat));
}

function AFDate_Keystroke(pdf) {
    var patterns = [ "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd",
                     "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM" ];
    AFDate_KeystrokeEx(patterns[pdf]);
}

function AFRange_Validate(bGreaterThan, nGreaterThan, bLessThan, nLessThan) {
    var v = AFMakeNumber(__current.getValue());
    if (v == null) return;
    if ((bGreaterThan && v < nGreaterThan) || (bLessThan && v > nLessThan)) {
        __core.appAlert("The value entered does not match the format of the field", 0, 0, "", null, null);
        __current.setRc(false);
    }
}

function AFSimple_Calculate(cFunction, cFields) {
    var form = __current.getTarget().getField().getForm();
    var names = (typeof cFields == "string") ? cFields.split(",") : cFields;
    var result = null;
    for (var i = 0; i < names.length; i++) {
        var f = form.getElement(String(names[i]).replace(/^\s+|\s+$/g, ""));
        var n = f == null ? null : AFMakeNumber(f.getValue());
        if (n == null) n = 0;
        if (result == null) result = n;
        else if (cFunction == "SUM" || cFunction == "AVG") result += n;
        else if (cFunction == "PRD") result *= n;
        else if (cFunction == "MIN") result = Math.min(result, n);
        else if (cFunction == "MAX") result = Math.max(result, n);
    }
    if (cFunction == "AVG" && names.length > 0) result /= names.length;
    __current.setValue(result == null ? "" : String(result));
}
