/*
 * MRAID 2.0 bridge served to ad pages that request "mraid.js".
 * Ad calls are sent to the SDK by navigating to tapfortap://mraid/... URLs, which the
 * WebViewClient intercepts. The SDK fills the underscore members and calls the underscore
 * functions through javascript: URLs.
 */
(function (window) {
    var PREFIX = 'tapfortap://mraid/';
    var EVENTS = ['ready', 'error', 'stateChange', 'viewableChange', 'sizeChange'];
    var listeners = {};
    var viewable = false;

    for (var i = 0; i < EVENTS.length; i++) {
        listeners[EVENTS[i]] = [];
    }

    // Hands one action to the SDK.
    function send(path) {
        window.location = PREFIX + path;
    }

    // Calls every listener of an event; a failing listener does not stop the others.
    function fire(event, args) {
        var list = listeners[event].slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(window, args || []);
            } catch (e) {
                if (window.console) {
                    window.console.log('mraid ' + event + ' listener failed: ' + e);
                }
            }
        }
    }

    function pad(n) {
        return (n < 10 ? '0' : '') + n;
    }

    // Formats a Date as yyyy-MM-ddTHH:mm+hhmm in local time (no colon in the offset), the form the SDK parses.
    function formatDate(d) {
        var offset = -d.getTimezoneOffset();
        var sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset);
        return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()) +
            'T' + pad(d.getHours()) + ':' + pad(d.getMinutes()) +
            sign + pad(Math.floor(offset / 60)) + pad(offset % 60);
    }

    // Dates are formatted; anything else is sent as text (an array [1,2] becomes "1,2").
    function calendarValue(v) {
        return typeof v.getTimezoneOffset === 'function' ? formatDate(v) : String(v);
    }

    var mraid = {
        // Set by the SDK.
        _state: 'loading',
        _placementType: 'inline',
        _currentX: 0,
        _currentY: 0,
        _currentWidth: 0,
        _currentHeight: 0,
        _defaultX: 0,
        _defaultY: 0,
        _defaultWidth: 0,
        _defaultHeight: 0,
        _screensizeWidth: 0,
        _screensizeHeight: 0,
        _supports_sms: true,
        _supports_tel: true,
        _supports_calendar: true,
        _supports_storePicture: true,
        _supports_inlineVideo: true,
        _expandProperties: { width: 0, height: 0, useCustomClose: false, isModal: true },
        _resizeProperties: null,
        _orientationProperties: { allowOrientationChange: true, forceOrientation: 'none' },

        _setState: function (state) {
            if (state !== mraid._state) {
                mraid._state = state;
                fire('stateChange', [state]);
            }
        },
        _sendReadyEvent: function () {
            fire('ready');
        },
        _sendSizeChangeEvent: function (width, height) {
            mraid._currentWidth = width;
            mraid._currentHeight = height;
            fire('sizeChange', [width, height]);
        },
        _sendErrorEvent: function (action, message) {
            fire('error', [message, action]);
        },

        // Public MRAID 2.0 API.
        getVersion: function () {
            return '2.0';
        },
        getState: function () {
            return mraid._state;
        },
        getPlacementType: function () {
            return mraid._placementType;
        },
        isViewable: function () {
            return mraid._isViewable;
        },
        supports: function (feature) {
            return mraid['_supports_' + feature] === true;
        },
        addEventListener: function (event, listener) {
            if (listeners[event] && typeof listener === 'function') {
                listeners[event].push(listener);
            }
        },
        // Without a listener, every listener of the event is removed.
        removeEventListener: function (event, listener) {
            var list = listeners[event];
            if (!list) {
                return;
            }
            for (var i = list.length - 1; i >= 0; i--) {
                if (listener === undefined || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        getCurrentPosition: function () {
            return { x: mraid._currentX, y: mraid._currentY,
                width: mraid._currentWidth, height: mraid._currentHeight };
        },
        getDefaultPosition: function () {
            return { x: mraid._defaultX, y: mraid._defaultY,
                width: mraid._defaultWidth, height: mraid._defaultHeight };
        },
        getMaxSize: function () {
            return { width: mraid._screensizeWidth, height: mraid._screensizeHeight };
        },
        getScreenSize: function () {
            return { width: mraid._screensizeWidth, height: mraid._screensizeHeight };
        },
        // Width and height default to the screen size until set.
        getExpandProperties: function () {
            var p = mraid._expandProperties;
            return { width: p.width || mraid._screensizeWidth,
                height: p.height || mraid._screensizeHeight,
                useCustomClose: p.useCustomClose, isModal: true };
        },
        setExpandProperties: function (properties) {
            var p = mraid._expandProperties;
            if (properties.width !== undefined) p.width = properties.width;
            if (properties.height !== undefined) p.height = properties.height;
            if (properties.useCustomClose !== undefined) {
                p.useCustomClose = !!properties.useCustomClose;
            }
        },
        getResizeProperties: function () {
            return mraid._resizeProperties;
        },
        setResizeProperties: function (properties) {
            mraid._resizeProperties = properties;
        },
        getOrientationProperties: function () {
            return mraid._orientationProperties;
        },
        setOrientationProperties: function (properties) {
            mraid._orientationProperties = properties;
        },
        // An interstitial already fills the screen, so only inline ads change state.
        expand: function (url) {
            send(url ? 'expandWithURL/' + url : 'expandWithoutURL');
            if (mraid._placementType === 'inline') {
                mraid._setState('expanded');
            }
        },
        resize: function () {
            var p = mraid._resizeProperties;
            if (!p) {
                mraid._sendErrorEvent('resize', 'setResizeProperties must be called before resize');
                return;
            }
            send('resize/' + encodeURIComponent(JSON.stringify({
                offsetX: p.offsetX, offsetY: p.offsetY, width: p.width, height: p.height,
                allowOffscreen: p.allowOffscreen, customClosePosition: p.customClosePosition
            })));
            if (mraid._placementType === 'inline') {
                mraid._setState('resized');
            }
        },
        close: function () {
            send('close');
        },
        open: function (url) {
            send('open/' + url);
        },
        playVideo: function (url) {
            send('playVideo/' + url);
        },
        storePicture: function (url) {
            send('storePicture/' + url);
        },
        useCustomClose: function (use) {
            mraid._expandProperties.useCustomClose = !!use;
            send('useCustomClose/' + (use ? 'true' : 'false'));
        },
        // Sent as "&"-joined key=value pairs; recurrence fields become "recurrence.<field>".
        createCalendarEvent: function (params) {
            var pairs = [];
            for (var key in params) {
                var v = params[key];
                if (v === null || v === undefined) continue;
                if (key === 'recurrence' && typeof v === 'object') {
                    for (var r in v) {
                        if (v[r] !== null && v[r] !== undefined) {
                            pairs.push('recurrence.' + r + '=' + calendarValue(v[r]));
                        }
                    }
                } else {
                    pairs.push(key + '=' + calendarValue(v));
                }
            }
            send('createCalendarEvent/' + pairs.join('&'));
        }
    };

    // The SDK assigns _isViewable directly; a change fires viewableChange.
    Object.defineProperty(mraid, '_isViewable', {
        get: function () {
            return viewable;
        },
        set: function (value) {
            if (value !== viewable) {
                viewable = value;
                fire('viewableChange', [value]);
            }
        }
    });

    window.mraid = mraid;

    // Tells the SDK the bridge is ready for its setup calls.
    if (window.signaller) {
        window.signaller.scriptLoaded();
    }
})(window);
