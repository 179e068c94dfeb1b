package com.syvoto.app

import com.syvoto.app.data.ReminderEntity
import com.syvoto.app.data.Repository
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Les rappels de programme : une coroutine par rappel attend l'heure du rappel,
 * puis le dépôt le déclenche ; [show] affiche le message dans la zone de notification.
 */
object Reminders {

    /** Avance du rappel sur le début du programme. */
    private const val LEAD_MS = 5 * 60 * 1000L

    /**
     * With SupervisorJob, one reminder coroutine that fails does not cancel the scope or the other
     * pending reminders.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Coroutine en attente, par identifiant de rappel. */
    private val jobs = ConcurrentHashMap<Long, Job>()

    /**
     * This must be assigned before any reminder fires. Otherwise the launched coroutine throws
     * UninitializedPropertyAccessException when it reaches fireReminder.
     */
    lateinit var repo: Repository

    /** Opens the channel of a reminder whose message was clicked. */
    var onOpen: ((ReminderEntity) -> Unit)? = null

    /** The reminder whose message was shown last. */
    @Volatile private var shown: ReminderEntity? = null

    /** Heure du rappel : [LEAD_MS] avant le début du programme. */
    fun notifyAt(r: ReminderEntity): Long = r.start - LEAD_MS

    /** Programme (ou reprogramme) un rappel ; s'il est déjà passé, il part tout de suite. */
    fun schedule(ctx: Context, r: ReminderEntity) {
        // Cancelling the earlier job first means that rescheduling the same id leaves only one
        // pending coroutine, so the reminder cannot fire twice.
        jobs.remove(r.id)?.cancel()
        jobs[r.id] = scope.launch {
            // For a programme starting at 20:00, the wait ends at 19:55. If that time has already
            // passed, the negative wait is raised to 0 and the reminder fires at once.
            delay((notifyAt(r) - System.currentTimeMillis()).coerceAtLeast(0L))
            repo.fireReminder(r.id)
        }
    }

    fun cancel(ctx: Context, id: Long) {
        jobs.remove(id)?.cancel()
    }

    /** Affiche le rappel dans la zone de notification du système, si elle est disponible. */
    fun show(ctx: Context, r: ReminderEntity) {
        shown = r
        // The start time is shown in the short time format of the default locale.
        val at = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(r.start))
        trayIcon?.displayMessage(r.title, ctx.getString(R.string.reminder_text, r.channelName, at), TrayIcon.MessageType.INFO)
    }

    /** L'icône dans la zone de notification du système. */
    private val trayIcon: TrayIcon? by lazy {
        // This runs once, on first use. Any failure, such as no tray support or a headless
        // environment, leaves the icon null for the rest of the run.
        try {
            val image = Toolkit.getDefaultToolkit().getImage(Reminders::class.java.getResource("/img/icon.png"))
            TrayIcon(image, "Pok Player").also { it.isImageAutoSize = true; SystemTray.getSystemTray().add(it) }
                .apply { addActionListener { shown?.let { r -> onOpen?.invoke(r) } } }
        } catch (_: Throwable) {
            null   // tray système indisponible : les rappels restent silencieux
        }
    }
}
