/*
 * Checks that toJson writes source, then medium, under the keys utm_source and utm_medium.
 */
package com.velrilor.loveapp.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class ReferrerModelTest {

    @Test
    fun toJsonNamesTheUtmKeys() {
        assertEquals("""{"utm_source":"google-play","utm_medium":"organic"}""",
            ReferrerModel("google-play", "organic").toJson())
    }
}
