package com.jaltatix.pakl

/**
 * Decides whether a notification looks parcel-/carrier-related: notifications from carrier
 * apps, or messages that read like them. Chat and system packages are always ignored.
 */
object CarrierFilter {
    private val carrierApp = Regex("zasilkovna|packeta|\\bppl\\b|\\bdpd\\b|\\bgls\\b|alza|\\bdhl\\b|\\bups\\b|balikovna|ceskaposta|postaonline|wedo", RegexOption.IGNORE_CASE)
    private val carrierWord = Regex("z[áa]silkovn|packeta|\\bppl\\b|\\bdpd\\b|\\bgls\\b|alza|\\bdhl\\b|\\bups\\b|bal[íi]kovn|z-box|alzabox|parcel ?box", RegexOption.IGNORE_CASE)
    private val parcelWord = Regex("z[áa]silk|bal[íi][čc]?(ek|k)|vyzvedn|doru[čc]|kur[ýy]r|v[ýy]dejn|parcel|delivery|tracking|PIN|k[óo]d", RegexOption.IGNORE_CASE)
    /**
     * This is a prefix match only, so sub-packages of these names are ignored too.
     */
    private val ignoredPkg = Regex("^(com\\.jaltatix\\.pakl|android|com\\.android\\.systemui|com\\.whatsapp|org\\.telegram|com\\.slack|com\\.facebook\\.orca|com\\.microsoft\\.teams|com\\.google\\.android\\.gm)")

    fun isParcelRelated(n: CapturedNotification): Boolean {
        if (ignoredPkg.containsMatchIn(n.pkg)) return false
        if (n.title.isBlank() && n.text.isBlank()) return false
        val blob = n.title + "\n" + n.text
        // Carrier apps pass with any parcel word, or with any title and text longer than 10
        // characters, even without one.
        return if (carrierApp.containsMatchIn(n.pkg) || carrierApp.containsMatchIn(n.app)) {
            parcelWord.containsMatchIn(blob) || blob.length > 10
        } else {
            // Other apps need both a carrier name and a parcel word in the title or text.
            carrierWord.containsMatchIn(blob) && parcelWord.containsMatchIn(blob)
        }
    }
}
