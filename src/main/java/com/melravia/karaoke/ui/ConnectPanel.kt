/*
 * Renders the connect tab from AuthManager's state: each state maps to its own texts and buttons.
 * The buttons call straight back into AuthManager, and the state that results recomposes this
 * panel. The remote URL stays fixed for the activity and appears both as a QR code and as text.
 */
package com.melravia.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melravia.karaoke.youtube.AuthManager

/** The connect tab: QR code of the phone remote's URL, and YouTube sign-in by device code. */
@Composable
fun ConnectPanel(auth: AuthManager, remoteUrl: String) {
    // Recomposes the panel on every auth state change.
    val state by auth.state.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionLabel("รีโมทมือถือ")
        QrCode(remoteUrl)
        Text(remoteUrl, color = Palette.text, fontSize = 14.sp)
        Hint(listOf("สแกน QR ด้วยมือถือที่ต่อ Wi-Fi เดียวกับทีวี"))
        SectionLabel("บัญชี YouTube")
        // Binding the delegated value to s lets the is-branches smart-cast, which a delegated
        // property cannot do.
        when (val s = state) {
            AuthManager.State.SignedOut -> TvButton("เข้าสู่ระบบ YouTube", auth::startSignIn)
            is AuthManager.State.WaitingForUser -> {
                // The user opens this URL on another device and types the code shown below it.
                Hint(listOf("เปิด ${s.verificationUrl}", "แล้วใส่รหัสนี้"))
                Text(s.userCode, color = Palette.accent, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
            AuthManager.State.SignedIn -> {
                Text("เข้าสู่ระบบแล้ว", color = Palette.text, fontSize = 15.sp)
                TvButton("ออกจากระบบ", auth::signOut)
            }
            is AuthManager.State.Failed -> {
                Text(s.message, color = Palette.accent, fontSize = 14.sp)
                // Retrying is the same startSignIn call as the first attempt, so it starts a new
                // device-code flow.
                TvButton("ลองอีกครั้ง", auth::startSignIn)
            }
        }
    }
}
