/*
 * Holds English and French UI text keyed by string ids and turns a scanner config into a lookup
 * function. The resolver picks the French table when the config locale's language is "fr",
 * ignoring case, and English otherwise, then lays the config's text overrides over that table. The
 * returned function looks a key up in that merged table, then in English, and finally falls back
 * to the key itself, so screens can translate text without knowing the config.
 */
package co.almeza.nfc.ui

import co.almeza.nfc.NfcScannerConfig

/**
 * A single shared object, so both tables are built once and reused by every resolver.
 */
internal object Strings {
    /**
     * English is the last table consulted before giving up, so a key present only here still shows
     * English text when the French table is selected.
     */
    private val EN = mapOf(
        "scan_mrz_title"           to "Scan your document",
        "scan_mrz_subtitle"        to "Align the bottom of the document inside the frame.",
        "mrz_document_number"      to "Document number",
        "mrz_date_of_birth"        to "Date of birth (YYMMDD)",
        "mrz_date_of_expiry"       to "Date of expiry (YYMMDD)",
        "scan_can_title"           to "Enter the CAN",
        "scan_can_subtitle"        to "Card Access Number — usually printed on the front.",
        "nfc_ready_title"          to "Ready to scan",
        "nfc_ready_subtitle"       to "Place your phone flat against the document, centred over the NFC chip, then tap Start.",
        "nfc_ready_hint_passport"  to "For passports, the chip is usually in the top-right corner of the cover.",
        "nfc_ready_hint_id"        to "For ID cards, the chip is in the centre of the card.",
        "action_start_scan"        to "Start scan",
        "nfc_hold_phone"           to "Hold the phone against the chip and keep still.",
        "nfc_reading"              to "Reading the chip…",
        "nfc_step_connecting"      to "Connecting to chip",
        "nfc_step_secure"          to "Establishing secure channel",
        "nfc_step_dg1"             to "Reading identity",
        "nfc_step_dg2"             to "Reading photo",
        "nfc_step_sod"             to "Reading signature",
        "nfc_step_finalizing"      to "Finalizing",
        "nfc_step_done"            to "Done",
        "result_success_title"     to "Document scanned successfully",
        "result_failure_title"     to "Scan failed",
        "result_cancelled_title"   to "Scan cancelled",
        "action_retry"             to "Try again",
        "action_cancel"            to "Cancel",
        "action_continue"          to "Continue",
        "action_type_manually"     to "Type manually",
        "doc_passport"             to "Passport",
        "doc_id_card"              to "ID Card",
        "select_document_title"    to "Choose document type",
        "error_nfc_unavailable"    to "NFC is not available on this device.",
        "error_nfc_disabled"       to "NFC is turned off. Please enable it in Settings.",
        "error_quota"              to "Your scan quota has been exhausted. Please contact support.",
        "error_auth"               to "Authentication failed. Check your API credentials.",
        "error_metering"           to "Could not reach the licensing server. Check your network.",
        "error_generic"            to "An error occurred while reading the document.",
    )

    /**
     * Keys missing from this table are not an error: at lookup time they fall through to the
     * English entry.
     */
    private val FR = mapOf(
        "scan_mrz_title"           to "Scannez votre pièce",
        "scan_mrz_subtitle"        to "Alignez le bas du document dans le cadre.",
        "mrz_document_number"      to "Numéro du document",
        "mrz_date_of_birth"        to "Date de naissance (AAMMJJ)",
        "mrz_date_of_expiry"       to "Date d'expiration (AAMMJJ)",
        "scan_can_title"           to "Saisissez le CAN",
        "scan_can_subtitle"        to "Card Access Number — généralement imprimé au recto.",
        "nfc_ready_title"          to "Prêt à scanner",
        "nfc_ready_subtitle"       to "Posez le téléphone à plat sur le document, centré sur la puce NFC, puis appuyez sur Démarrer.",
        "nfc_ready_hint_passport"  to "Sur les passeports, la puce est généralement dans le coin supérieur droit de la couverture.",
        "nfc_ready_hint_id"        to "Sur les CNI, la puce est au centre de la carte.",
        "action_start_scan"        to "Démarrer le scan",
        "nfc_hold_phone"           to "Maintenez le téléphone contre la puce sans bouger.",
        "nfc_reading"              to "Lecture de la puce…",
        "nfc_step_connecting"      to "Connexion à la puce",
        "nfc_step_secure"          to "Canal sécurisé",
        "nfc_step_dg1"             to "Lecture identité",
        "nfc_step_dg2"             to "Lecture photo",
        "nfc_step_sod"             to "Lecture certificats",
        "nfc_step_finalizing"      to "Finalisation",
        "nfc_step_done"            to "Terminé",
        "result_success_title"     to "Document lu avec succès",
        "result_failure_title"     to "Échec de la lecture",
        "result_cancelled_title"   to "Lecture annulée",
        "action_retry"             to "Réessayer",
        "action_cancel"            to "Annuler",
        "action_continue"          to "Continuer",
        "action_type_manually"     to "Saisir manuellement",
        "doc_passport"             to "Passeport",
        "doc_id_card"              to "Carte d'identité",
        "select_document_title"    to "Choisissez le type de document",
        "error_nfc_unavailable"    to "Le NFC n'est pas disponible sur cet appareil.",
        "error_nfc_disabled"       to "Le NFC est désactivé. Activez-le dans Réglages.",
        "error_quota"              to "Votre quota de lectures est épuisé. Contactez le support.",
        "error_auth"               to "Échec d'authentification. Vérifiez vos identifiants API.",
        "error_metering"           to "Serveur de licence injoignable. Vérifiez votre réseau.",
        "error_generic"            to "Une erreur est survenue pendant la lecture.",
    )

    /**
     * The table choice and the overrides are read once, when this is called, and captured in the
     * returned function, so a different config needs a fresh call.
     */
    fun resolver(config: NfcScannerConfig): (String) -> String {
        // Map plus lets right-hand entries win on duplicate keys, so an override replaces the
        // built-in text and may also add keys neither table has; for example, with locale fr-CA
        // and an override of action_retry to "Recommencer", action_retry resolves to "Recommencer"
        // while action_cancel still resolves to "Annuler".
        val dict = (if (config.locale.language.equals("fr", ignoreCase = true)) FR else EN) +
            config.textOverrides
        // Lookup never returns null: an unknown key such as "foo" is found in neither map and
        // comes back as "foo", which keeps the screen showing something readable instead of
        // failing.
        return { key -> dict[key] ?: EN[key] ?: key }
    }
}
