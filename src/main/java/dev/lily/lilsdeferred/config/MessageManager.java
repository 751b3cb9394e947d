/*
 * Turns MiniMessage templates from messages.yml into chat components for an Audience. send is the
 * single path: every other method builds placeholders for one task or a page of tasks and passes
 * them to it. Each template can use a shared prefix tag. The file location is fixed on the first
 * load, and later loads only reparse it, so reload picks up edits without copying the bundled file
 * again.
 */
package dev.lily.lilsdeferred.config;

import dev.lily.lilsdeferred.model.DeferredTask;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageManager {

    /**
     * Day-month-year followed by 24-hour time with seconds, rendered in the server's default time
     * zone by formatInstant.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private final JavaPlugin plugin;

    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Resolved once in load and kept, so reload reparses the same file.
     */
    private File file;
    private YamlConfiguration messages;

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void reload() {
        load();
    }

    /**
     * A missing or blank template sends nothing, which lets a message be switched off by blanking
     * it in messages.yml.
     */
    public void send(Audience audience, String path, TagResolver... resolvers) {
        String message = messages.getString(path);

        if (message == null || message.isBlank()) {
            return;
        }

        // The prefix uses parsed so any tags inside it are rendered. Caller resolvers are combined
        // with it so each template can use both.
        TagResolver resolver = TagResolver.resolver(
                Placeholder.parsed("prefix", messages.getString("prefix", "")),
                TagResolver.resolver(resolvers)
        );

        audience.sendMessage(miniMessage.deserialize(message, resolver));
    }

    /**
     * Sends one templated line per field. Task values go in through unparsed placeholders, so tags
     * typed into a payload or error show as literal text instead of being rendered.
     */
    public void sendTaskDetails(Audience audience, DeferredTask task) {
        send(audience, "inspect.header",
                Placeholder.unparsed("id", String.valueOf(task.id()))
        );

        send(audience, "inspect.status",
                Placeholder.unparsed("status", task.status().name())
        );

        send(audience, "inspect.trigger",
                Placeholder.unparsed("trigger", task.triggerType().name())
        );

        send(audience, "inspect.target",
                Placeholder.unparsed(
                        "target",
                        task.targetName() == null ? "None" : task.targetName()
                )
        );

        send(audience, "inspect.action",
                Placeholder.unparsed("action", task.actionType().name())
        );

        send(audience, "inspect.payload",
                Placeholder.unparsed("payload", task.payload())
        );

        send(audience, "inspect.execute-after",
                Placeholder.unparsed(
                        "execute_after",
                        formatInstant(task.executeAfter())
                )
        );

        send(audience, "inspect.created",
                Placeholder.unparsed(
                        "created",
                        formatInstant(task.createdAt())
                )
        );

        send(audience, "inspect.attempts",
                Placeholder.unparsed("attempts", String.valueOf(task.attempts()))
        );

        // The error line is left out entirely for a task that has no recorded error, rather than
        // being shown empty.
        if (task.lastError() != null) {
            send(audience, "inspect.error",
                    Placeholder.unparsed("error", task.lastError())
            );
        }
    }

    /**
     * An empty page sends only list.empty, with no header.
     */
    public void sendTaskList(Audience audience, List<DeferredTask> tasks, int page) {
        if (tasks.isEmpty()) {
            send(audience, "list.empty");
            return;
        }

        send(audience, "list.header",
                Placeholder.unparsed("page", String.valueOf(page))
        );

        for (DeferredTask task : tasks) {
            send(audience, "list.entry",
                    Placeholder.unparsed("id", String.valueOf(task.id())),
                    Placeholder.unparsed("status", task.status().name()),
                    Placeholder.unparsed("trigger", task.triggerType().name()),
                    Placeholder.unparsed("payload", task.payload()),
                    Placeholder.parsed(
                            "inspect",
                            "<click:run_command:'/deferred inspect " + task.id() + "'>"
                                    + "<hover:show_text:'<gray>Inspect task <white>#"
                                    + task.id()
                                    + "</white></gray>'>"
                                    + "<light_purple><u>Click to inspect</u></light_purple>"
                                    + "</hover></click>"
                    )
            );
        }
    }

    private void load() {
        // Runs only on the first load. saveResource with false copies the bundled messages.yml
        // only when the file is missing and never overwrites edits.
        if (file == null) {
            file = new File(plugin.getDataFolder(), "messages.yml");

            if (!file.exists()) {
                plugin.saveResource("messages.yml", false);
            }
        }

        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * A null instant is shown as N/A instead of failing.
     */
    private String formatInstant(Instant instant) {
        if (instant == null) {
            return "N/A";
        }

        return DATE_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
    }
}
