package co.almeza.nfc.model

/** Why a scan failed. The names travel in result envelopes and completion reports. */
enum class NfcScanError {
    NfcUnavailable,
    NfcDisabled,
    NfcLost,
    InvalidAccessKey,
    AuthenticationFailed,
    ChipReadFailed,
    SodInvalid,
    JwtProviderTimeout,
    MeteringNetworkUnreachable,
    QuotaExceeded,
    LicenseInvalid,
    Unknown,
}
