package de.ei.eas2.gui;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the GUI as a user does: finds components by type and text, clicks them on the event
 * thread and waits for windows and conditions (no fixed sleeps).
 */
public final class Ui {

    /**
     * Ui uses the same language setting as the GUI, so text(key) matches the labels shown.
     */
    public static final MessageFactory MSG = new MessageFactory(PropertyReader.getEas2Language());
    /**
     * 30_000 ms is the upper bound for every wait below.
     */
    private static final long TIMEOUT = 30_000;

    private Ui() {
    }

    public static String text(String key) {
        return MSG.getString(key);
    }

    /**
     * Runs c on the event thread and blocks until it is done. An exception from c is rethrown
     * here. invokeAndWait fails when called from the event thread itself, so this method must not
     * be nested inside onEdt.
     */
    public static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is read on the event thread and polled every 50 ms until TIMEOUT.
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                // The timeout message lists the showing windows and their message texts, so an
                // unexpected error box is visible in the failure.
                throw new AssertionError("timed out waiting for " + what + "; windows: " + windows());
            }
            Thread.sleep(50);
        }
    }

    /** All components of the given type below root that match. */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        // getComponents gives direct children only. The recursion walks depth first, parents
        // before their children.
        for (Component c : root.getComponents()) {
            // A matching container is still searched below.
            if (type.isInstance(c) && match.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type, match));
            }
        }
        return found;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        List<T> found = all(root, type, match);
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " found in " + root.getName());
        }
        // More than one match is no error: the first in depth-first order wins.
        return found.get(0);
    }

    public static AbstractButton button(Container root, String text) {
        // isShowing skips buttons with the same text on tabs or dialogs that are not shown.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
    }

    /** The text field laid out right after the label with the given text. */
    public static JTextComponent field(Container root, String label) {
        JLabel l = find(root, JLabel.class, c -> label.equals(c.getText()));
        List<Component> siblings = List.of(l.getParent().getComponents());
        // The field is the first text component after the label in its parent's component order,
        // not necessarily the nearest one on screen.
        for (Component c : siblings.subList(siblings.indexOf(l) + 1, siblings.size())) {
            if (c instanceof JTextComponent) {
                return (JTextComponent) c;
            }
        }
        throw new AssertionError("no field after " + label);
    }

    /** Sets the text of the field after the label. */
    public static void type(Container root, String label, String text) throws Exception {
        onEdt(() -> { field(root, label).setText(text); return null; });
    }

    /** Clicks later on the event thread, so a modal dialog the click opens does not block the test. */
    public static void click(AbstractButton b) {
        // doClick runs later, so a modal dialog's event loop does not block the caller. The action
        // may not have finished when this returns.
        SwingUtilities.invokeLater(b::doClick);
    }

    public static void click(Container root, String text) throws Exception {
        // The button is looked up on the event thread, then clicked later.
        click(onEdt(() -> button(root, text)));
    }

    /** Waits for a showing dialog whose title or content matches. */
    public static JDialog dialog(Predicate<JDialog> match) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitUntil("a dialog", () -> {
            for (Window w : Window.getWindows()) {
                // The first match in Window.getWindows order is taken.
                if (w instanceof JDialog && w.isShowing() && match.test((JDialog) w)) {
                    found.set((JDialog) w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    public static JDialog dialog(String title) throws Exception {
        return dialog(d -> title.equals(d.getTitle()));
    }

    /** Waits for a message box and answers it with the button of the given text; returns its message. */
    public static String answer(String button) throws Exception {
        // Any showing dialog holding a JOptionPane counts as a message box; its title is not
        // checked.
        JDialog d = dialog(w -> !all(w.getContentPane(), JOptionPane.class, p -> true).isEmpty());
        String message = onEdt(() -> String.valueOf(find(d.getContentPane(), JOptionPane.class, p -> true).getMessage()));
        click(d.getContentPane(), button);
        // Waiting for the box to close keeps the next answer from finding the same box.
        waitUntil("the message box to close", () -> !d.isShowing());
        return message;
    }

    /** Answers the AWT file dialog that shows next with the given file, as a user picking it does. */
    public static void chooseFile(Path file) throws Exception {
        AtomicReference<FileDialog> found = new AtomicReference<>();
        waitUntil("a file dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof FileDialog && w.isShowing()) {
                    found.set((FileDialog) w);
                    return true;
                }
            }
            return false;
        });
        onEdt(() -> {
            // The directory gets a trailing separator. Hiding the dialog ends its modal show, and
            // the caller then reads the directory and file as chosen.
            found.get().setDirectory(file.getParent() + File.separator);
            found.get().setFile(file.getFileName().toString());
            found.get().setVisible(false);
            return null;
        });
    }

    private static String windows() {
        StringBuilder sb = new StringBuilder();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                // Dialogs are named by title, other windows by class.
                sb.append(w instanceof Dialog ? "[" + ((Dialog) w).getTitle() + "] " : "[" + w.getClass().getSimpleName() + "] ");
                for (JOptionPane p : all(w, JOptionPane.class, p -> true)) {
                    sb.append(p.getMessage()).append(' ');
                }
            }
        }
        return sb.toString();
    }
}
