/*
 * Renders a scrollable booking form from a ShopUiState snapshot and sends every user choice to
 * ShopViewModel, so the screen keeps no state of its own apart from its scroll position. Service,
 * barber, date and phone edits go through updateField, slot taps go through pickSlot, and the add
 * button calls addBookingToCart, moving on through onCart only when that call returns true. What
 * is shown depends on the state: whether open slots exist, whether the user has a phone, whether a
 * payment is due or PayPal is offered, and whether the cart already holds a booking.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import us.dorsalin.app.data.ShopUiState
import us.dorsalin.app.data.ShopViewModel
import us.dorsalin.app.data.hasPaypal
import us.dorsalin.app.data.money
import us.dorsalin.app.ui.theme.Gold as gold

@Composable
fun BookScreen(state: ShopUiState, vm: ShopViewModel, onCart: () -> Unit) {
  // A missing catalog gives empty lists, so no service or barber chips appear.
  val services = state.catalog?.services.orEmpty()
  val staff = state.catalog?.staff.orEmpty()
  val booking = state.cartBooking

  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    Text("Book a chair", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    ErrorBanner(state.error)
    // Uses the email when the name is blank, and an empty string when there is no user, which
    // hides the "Booking as" line.
    val who = state.user?.let { it.name.ifBlank { it.email } }.orEmpty()
    if (who.isNotBlank()) Text("Booking as $who", color = gold)

    Text("Service", color = gold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      services.forEach { svc ->
        FilterChip(
          selected = state.selectedServiceId == svc.id,
          onClick = { vm.updateField(serviceId = svc.id) },
          label = { Text("${svc.name}  $${svc.price}") }
        )
      }
    }

    Text("Barber", color = gold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // This chip is selected exactly when no staff id is chosen, and tapping it sends clearStaff
      // = true.
      FilterChip(
        selected = state.selectedStaffId == null,
        onClick = { vm.updateField(clearStaff = true) },
        label = { Text("Any available") }
      )
      staff.forEach { st ->
        FilterChip(
          selected = state.selectedStaffId == st.id,
          onClick = { vm.updateField(staffId = st.id) },
          label = { Text(st.name) }
        )
      }
    }

    OutlinedTextField(
      value = state.date,
      onValueChange = { vm.updateField(date = it) },
      label = { Text("Date (YYYY-MM-DD)") },
      modifier = Modifier.fillMaxWidth()
    )

    Text("Open times", color = gold)
    if (state.slots.isEmpty()) {
      Text("No chairs open on this date. Try another day.")
    } else {
      FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        state.slots.forEach { slot ->
          val on = state.selectedSlot?.time == slot.time && state.selectedSlot?.staffId == slot.staffId
          FilterChip(
            selected = on,
            onClick = { vm.pickSlot(slot) },
            label = { Text("${slot.time}${if (slot.staffName.isNotBlank()) " · ${slot.staffName}" else ""}") }
          )
        }
      }
    }

    // Also true when there is no user, since a null phone counts as blank, so guests always see
    // the phone field.
    if (state.user?.phone.isNullOrBlank()) {
      OutlinedTextField(
        value = state.guestPhone,
        onValueChange = { vm.updateField(phone = it) },
        label = { Text("Mobile (for SMS reminders)") },
        modifier = Modifier.fillMaxWidth()
      )
    }

    // Shows the due label only when it is non-blank, with the amount only when above zero, for
    // example 0 shows the label alone. When payDue is null or its label is blank, the PayPal note
    // appears instead if PayPal is among the payment methods.
    state.payDue?.takeIf { it.label.isNotBlank() }?.let { pay ->
      Text(pay.label, color = gold)
      if (pay.amount > 0) Text("Due at checkout: ${money(pay.amount)} · PayPal")
    } ?: run {
      if (state.payMethods.hasPaypal()) Text("Checkout is PayPal. Pay-at-chair if no deposit is due.")
    }

    // Barber and phone are not required here, only a service and a slot, and the button stays
    // disabled while loading.
    val canAdd = state.selectedServiceId != null && state.selectedSlot != null && !state.loading
    Button(
      onClick = { if (vm.addBookingToCart()) onCart() },
      modifier = Modifier.fillMaxWidth(),
      enabled = canAdd
    ) {
      // The same button replaces the booking already in the cart, so its label changes once
      // cartBooking is set.
      Text(if (booking != null) "Update cart" else "Add appointment to cart")
    }

    if (booking != null) {
      OutlinedButton(onClick = onCart, modifier = Modifier.fillMaxWidth()) {
        Text("View cart · ${booking.serviceName} ${booking.time}")
      }
    }
  }
}
