/*
 * Single suspend function that supplies a JWT string, or null.
 */
package co.almeza.nfc

fun interface JwtProvider {
    suspend fun provideJwt(): String?
}
