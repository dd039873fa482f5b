package co.almeza.nfc
