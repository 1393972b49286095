// Not a stand-in itself: starts the stand-ins in this folder on localhost ports and points the
// app's hosts setting (the system properties the app reads where it names its URLs) at them.
package com.solmevio.optionswheelhouse.stubs

object StandIns {
    fun pointAppAt(broker: BrokerStandIn, service: ServiceStandIn) {
        val market = broker.start()
        System.setProperty("optionswheelhouse.alpaca.paper.url", "${market}v2/")
        System.setProperty("optionswheelhouse.alpaca.live.url", "${market}v2/")
        System.setProperty("optionswheelhouse.alpaca.data.url", market)
        System.setProperty("optionswheelhouse.service.url", service.start())
    }
}
