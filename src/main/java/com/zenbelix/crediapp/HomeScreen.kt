/*
 * Shows a centered landing screen with the app logo and a single button that sends the navigation
 * graph to the "dashboard" route.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

@Composable
fun HomeScreen(navController: NavController) {
    // The column fills the screen and centers its children on both axes, so the logo and button
    // sit together in the middle with a 16 dp margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Padding comes after size, so the 32 dp bottom gap is taken from inside the 300 dp box
        // and shrinks the drawn logo rather than adding space below it.
        Image(
            painter = painterResource(id = R.drawable.crediapp_logo),
            contentDescription = "Logo CREDIAPP",
            modifier = Modifier
                .size(300.dp)
                .padding(bottom = 32.dp)
        )
        // Navigates by route string, so the "dashboard" destination must be registered in the
        // controller's graph or navigate throws. The button takes 70% of the available width.
        Button(
            onClick = { navController.navigate("dashboard") },
            modifier = Modifier.fillMaxWidth(0.7f).height(56.dp)
        ) {
            Text(
                "Gestión de Préstamos",
                fontSize = 16.sp
            )
        }
    }
}
