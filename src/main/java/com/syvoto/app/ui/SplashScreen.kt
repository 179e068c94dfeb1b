/*
 * Draws a full-screen, centred splash in theme colours: a 160 dp logo, a 16 dp gap, then the app
 * name in headlineMedium. It has no state or callbacks and only draws.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvoto.app.R
import com.syvoto.app.painterResource
import com.syvoto.app.stringResource

/** Cold-start splash: the logo with the app name below it. */
@Composable
fun SplashScreen() {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A null content description marks the logo as decorative, so accessibility services
            // skip it and read the app name below instead.
            Image(painterResource(R.drawable.splash_logo), null, Modifier.size(160.dp))
            Spacer(Modifier.height(16.dp))
            // onBackground is the theme's text colour for the background painted above, which
            // keeps the name readable in both light and dark schemes.
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
    }
}
