package com.zalvetix.mobile.tulo

// Event names sent to the tracker. VIEWSHOW must stay "viewShow": TuloUtils.getEventName passes
// that name through unconverted and TuloService compares it with VIEWSHOW.event.
enum class TuloEvent(val event: String) {
    ARTICLEVIEW("article_view"),
    ARTICLELISTVIEW("article_list_view"),
    ARTICLELISTROWVIEW("article_list_row_view"),
    EMPTY(""),
    EPAPERMODULE("epaper_module"),
    EPAPERLIST("epaper_list"),
    EPAPEROPENED("epaper_opened"),
    EPAPERCLOSED("epaper_closed"),
    EPAPERNAVIGATETOPAGE("epaper_navigate_to_page"),
    EPAPERDOWNLOADED("epaper_downloaded"),
    SHOWNOTIFICATION("show_notification"),
    OPENNOTIFICATION("open_notification"),
    NOTIFICATIONACTIVATED("notification_activated"),
    NOTIFICATIONDEACTIVATED("notification_deactivated"),
    PAGEVIEW("page_view"),
    VIEWSHOW("viewShow"),
    APPOPEN("app_open")
}
