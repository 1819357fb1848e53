// Ad selector script for this project's slot ads: picks enabled flights for a slot in rotation.
// Plain ES5. The host provides "window" with richieGlobalParams(key) and
// setRichieGlobalParams(key, value, maxAgeSeconds).
var adSelector = (function () {
    var instance = null;

    function AdSelector() {
        this.flights = [
            {id: "flight-red", slot: "epaper", title: "Winter Sale", color: "#D32F2F"},
            {id: "flight-blue", slot: "epaper", title: "Concert Week", color: "#1976D2"},
            {id: "flight-green", slot: "epaper", title: "Garden Fair", color: "#388E3C"},
            {id: "flight-side", slot: "sidebar", title: "Book Club", color: "#F57C00"}
        ];
        // flight-green is only picked after enableAd("flight-green").
        this.enabled = {"flight-red": true, "flight-blue": true, "flight-side": true};
        this.state = {shown: {}, notShown: {}};
    }

    function count(counts, slotName) {
        counts[slotName] = (counts[slotName] || 0) + 1;
    }

    AdSelector.prototype.setState = function (jsonText) {
        if (!jsonText) return;
        var s = JSON.parse(jsonText);
        this.state = {shown: s.shown || {}, notShown: s.notShown || {}};
    };

    AdSelector.prototype.getState = function () {
        return this.state;
    };

    AdSelector.prototype.enableAd = function (identifier) {
        this.enabled[String(identifier)] = true;
    };

    AdSelector.prototype.getAdList = function () {
        return this.flights;
    };

    AdSelector.prototype.getAd = function (slotInfo) {
        var slot = String(slotInfo.slotName), candidates = [], i, f;
        for (i = 0; i < this.flights.length; i++) {
            f = this.flights[i];
            if (f.slot === slot && this.enabled[f.id]) candidates.push(f);
        }
        if (candidates.length === 0) return null;
        // The host may hand back a Java string, so it is converted before comparing.
        var last = String(window.richieGlobalParams("lastFlight")), next = 0;
        for (i = 0; i < candidates.length; i++) {
            if (candidates[i].id === last) next = (i + 1) % candidates.length;
        }
        f = candidates[next];
        window.setRichieGlobalParams("lastFlight", f.id, 86400);
        return {id: f.id, slot: f.slot, title: f.title, color: f.color};
    };

    AdSelector.prototype.didShowAdForSlot = function (id, slotName) {
        count(this.state.shown, String(slotName));
    };

    AdSelector.prototype.didNotShowAdForSlot = function (id, slotName) {
        count(this.state.notShown, String(slotName));
    };

    return {
        getInstance: function () {
            if (instance === null) instance = new AdSelector();
            return instance;
        }
    };
})();
