// MRAID for ad creatives. Commands go to the native MRAIDNativeBridge as
// {"action": "...", "params": {...}}; the native side calls back through the mraid._* functions.
(function () {
  if (window.mraid) return;
  var env = window.MRAID_ENV || {};
  var state = 'loading', placementType = 'inline', viewable = false;
  var appOrientation = { orientation: 'none', locked: false };
  var listeners = {};

  function post(action, params) {
    var message = { action: action };
    if (params) message.params = params;
    if (window.MRAIDNativeBridge) window.MRAIDNativeBridge.postMessage(JSON.stringify(message));
  }

  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (listener) {
      try { listener.apply(null, args); } catch (e) { console.error(e); }
    });
  }

  window.mraid = {
    getVersion: function () { return env.version || '3.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    getCurrentAppOrientation: function () { return appOrientation; },
    // Only open, close and unload are handled natively.
    supports: function () { return false; },
    addEventListener: function (event, listener) {
      if (typeof listener === 'function') (listeners[event] = listeners[event] || []).push(listener);
    },
    // Without a listener every listener of the event is removed.
    removeEventListener: function (event, listener) {
      listeners[event] = listener ? (listeners[event] || []).filter(function (l) { return l !== listener; }) : [];
    },
    open: function (url) { post('open', { url: url }); },
    close: function () { post('close'); },
    unload: function () { post('unload'); },
    // The container draws no close button of its own, so there is nothing to switch.
    useCustomClose: function () {},

    _setPlacementType: function (type) { placementType = type; },
    _setState: function (newState) {
      if (newState === state) return;
      state = newState;
      fire('stateChange', [newState]);
    },
    _setViewable: function (isViewable) {
      if (isViewable === viewable) return;
      viewable = isViewable;
      fire('viewableChange', [isViewable]);
    },
    _setCurrentExposure: function (exposedPercentage, visibleRectangle, occlusionRectangles) {
      fire('exposureChange', [exposedPercentage, visibleRectangle, occlusionRectangles]);
    },
    _setAudioVolumePercentage: function (volumePercentage) {
      fire('audioVolumeChange', [volumePercentage]);
    },
    _setCurrentAppOrientation: function (orientation, locked) {
      appOrientation = { orientation: orientation, locked: locked };
    },
    // 'ready' takes no arguments; 'error' gets (message, action).
    _fireEvent: function (event) { fire(event, Array.prototype.slice.call(arguments, 1)); }
  };
})();
