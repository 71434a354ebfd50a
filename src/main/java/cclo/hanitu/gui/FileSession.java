/*
 * Tracks the document a host Swing component is editing: its absolute path, the directory file
 * choosers open in, and an unsaved-changes flag, and it drives New, Open, Save, Save As and Exit
 * through Swing dialogs. The host plugs in behaviour through the setOn... callbacks. The open
 * callback loads from a path, the save callback writes to a stream, the new and quit callbacks
 * react to those actions, and the update callback fires after state changes so the host can
 * refresh. Actions that would discard the document go first through askSaveCurrentFile(), which
 * prompts only while the modified flag is set.
 */
package cclo.hanitu.gui;

import cclo.hanitu.HanituEnv;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class FileSession<H extends Component> {

    /**
     * The boolean result matters only for saving: doSaveFile commits the written stream only when
     * it is true, while openFile ignores it.
     */
    @FunctionalInterface
    public static interface IOEvent<T, P> {

        boolean accept(T t, P p) throws IOException;
    }

    /**
     * Read once from the user.dir property when the session is built; used whenever no file is
     * current.
     */
    private final Path defaultWorkDirectory = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    /**
     * Follows the parent folder of the last opened or saved file and is where choosers start.
     */
    private Path currentWorkDirectory = defaultWorkDirectory;
    private H host;
    private String defaultSaveFileName;
    /**
     * Set by the host through setCurrentFileModified; cleared after a successful open, a
     * successful save, or a new file.
     */
    private boolean currentFileModified;
    private Path currentFilePath;
    private Consumer<H> newFileEvent;
    private IOEvent<H, Path> openFileEvent;
    private IOEvent<H, OutputStream> saveFileEvent;
    private Consumer<H> updateEvent;
    private Consumer<H> quitEvent;

    public FileSession(H host) {
        HanituEnv.debug(() -> "default pwd : " + defaultWorkDirectory);
        this.host = host;
    }

    public void setOnNewFileEvent(Consumer<H> newFileEvent) {
        this.newFileEvent = newFileEvent;
    }

    public void setOnOpenFileEvent(IOEvent<H, Path> openFileEvent) {
        this.openFileEvent = openFileEvent;
    }

    public void setOnSaveFileEvent(IOEvent<H, OutputStream> saveFileEvent) {
        this.saveFileEvent = saveFileEvent;
    }

    public void setOnUpdateEvent(Consumer<H> updateEvent) {
        this.updateEvent = updateEvent;
    }

    public void setOnQuitEvent(Consumer<H> quitEvent) {
        this.quitEvent = quitEvent;
    }

    public boolean isCurrentFileModified() {
        return currentFileModified;
    }

    /**
     * Fires updateEvent on every call, even when the value does not change.
     */
    public void setCurrentFileModified(boolean isCurrentFileModified) {
        this.currentFileModified = isCurrentFileModified;
        if (updateEvent != null) {
            updateEvent.accept(host);
        }
    }

    public Path getCurrentWorkDirectory() {
        return currentWorkDirectory;
    }

    /**
     * Gives a path relative to the working directory when the file lies inside it, otherwise an
     * absolute one. For example, work dir /w and file /w/a.txt give a.txt, while file /x/b.txt
     * gives /x/b.txt; null means no file yet.
     */
    public Path getCurrentFilePath() {
        if (currentWorkDirectory == null) {
            currentWorkDirectory = defaultWorkDirectory;
        }
        if (currentFilePath == null) {
            return null;
        }
        if (currentFilePath.startsWith(currentWorkDirectory)) {
            return currentWorkDirectory.relativize(currentFilePath);
        } else {
            return currentFilePath.toAbsolutePath();
        }
    }

    /**
     * Null resets to the untitled state with the default directory; the modified flag is left as
     * it is.
     */
    public void setCurrentFilePath(Path currentFilePath) {
        if (currentFilePath != null) {
            this.currentFilePath = currentFilePath.toAbsolutePath();
            this.currentWorkDirectory = this.currentFilePath.getParent();
        } else {
            this.currentFilePath = null;
            this.currentWorkDirectory = defaultWorkDirectory;
        }
        if (updateEvent != null) {
            updateEvent.accept(host);
        }
    }

    public String getDefaultSaveFileName() {
        return defaultSaveFileName;
    }

    public void setDefaultSaveFileName(String defaultSaveFileName) {
        this.defaultSaveFileName = defaultSaveFileName;
    }

    public void newEmptyFile() {
        HanituEnv.verbose("new a empty file");
        // Cancelling the save prompt aborts before newFileEvent runs, so the host's content is
        // untouched.
        if (!askSaveCurrentFile()) {
            return;
        }
        if (newFileEvent != null) {
            newFileEvent.accept(host);
        }
        this.currentFilePath = null;
        this.currentWorkDirectory = defaultWorkDirectory;
        this.currentFileModified = false;
        if (updateEvent != null) {
            updateEvent.accept(host);
        }
    }

    public void openFile() {
        if (!askSaveCurrentFile()) {
            return;
        }
        JFileChooser jfc = new JFileChooser(this.currentWorkDirectory.toFile());
        int choose = jfc.showOpenDialog(host);
        if (choose != JFileChooser.APPROVE_OPTION) {
            return;
        }

        String fileName = jfc.getSelectedFile().getAbsolutePath();
        // Path and directory are recorded before the callback runs; the modified flag is cleared
        // only if the callback returns without throwing, and updateEvent fires in both cases.
        try {
            this.currentFilePath = Paths.get(fileName).toAbsolutePath();
            this.currentWorkDirectory = this.currentFilePath.getParent();
            HanituEnv.verbose("open file : " + this.currentFilePath);
            if (openFileEvent != null) {
                openFileEvent.accept(host, this.currentFilePath);
            }
            this.currentFileModified = false;
        } catch (IOException | RuntimeException ex) {
            MessageSession.showError(host, "cannot load from file : " + fileName, ex);
        }
        if (updateEvent != null) {
            updateEvent.accept(host);
        }
    }

    /**
     * true is Save As: it marks the document modified and always shows a chooser. false is Save:
     * it reuses the current path, which still opens a chooser while no file has been saved yet.
     */
    public void askSaveCurrentFile(boolean saveNewFile) {
        if (saveNewFile) {
            setCurrentFileModified(true);
            trySavingFile(null);
        } else {
            trySavingFile(currentFilePath);
        }
    }

    /**
     * Returns true when the caller may go on: nothing unsaved, a save that succeeded, or the user
     * chose No. Cancel, closing the dialog, or an abandoned save return false.
     */
    public boolean askSaveCurrentFile() {
        if (!currentFileModified) {
            return true;
        }
        int choose = JOptionPane.showConfirmDialog(host, "Current file isn't saved. Do you want to save it?", "Save file", JOptionPane.YES_NO_CANCEL_OPTION);
        if (choose == JOptionPane.YES_OPTION) {
            return trySavingFile(currentFilePath);
        } else if (choose == JOptionPane.NO_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    public boolean trySavingFile(Path newFilePath) {
        JFileChooser jfc = null;
        // A chooser is needed only when no target path is given; it starts in the working folder
        // with the current file name preselected.
        if (newFilePath == null) {
            if (currentWorkDirectory == null) {
                jfc = new JFileChooser(defaultWorkDirectory.toFile());
            } else {
                jfc = new JFileChooser(currentWorkDirectory.toFile());
                if (currentFilePath != null) {
                    jfc.setSelectedFile(currentFilePath.getFileName().toFile());
                }
            }
        }
        while (jfc != null) {
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // When set, this name replaces any preselected name on every pass of the loop.
            if (defaultSaveFileName != null) {
                jfc.setSelectedFile(new File(defaultSaveFileName));
            }
            int option = jfc.showSaveDialog(host);
            if (option != JFileChooser.APPROVE_OPTION) {
                return false;
            }

            newFilePath = jfc.getSelectedFile().getAbsoluteFile().toPath();
            if (askIfOverWrite(newFilePath)) {
                break;
            }
            // The user declined to overwrite, so a fresh chooser opens in the folder of the
            // rejected file and the loop asks again.
            jfc = new JFileChooser(newFilePath.getParent().toFile());
        }
        try {
            // When the save callback declines, this returns false with the path, the flag and
            // listeners untouched.
            if (!doSaveFile(newFilePath)) {
                return false;
            }
            currentFileModified = false;
            currentFilePath = newFilePath.toAbsolutePath();
            currentWorkDirectory = currentFilePath.getParent();
        } catch (IOException | RuntimeException e) {
            MessageSession.showError(host, "cannot save to file : " + newFilePath, e);
            // After showing the error, a chooser is reopened through recursion so the user can
            // pick another place; its result becomes this call's result.
            return trySavingFile(null);
        }
        if (updateEvent != null) {
            updateEvent.accept(host);
        }
        return true;
    }

    private boolean askIfOverWrite(Path path) {
        if (Files.exists(path)) {
            int ret = JOptionPane.showConfirmDialog(host, "File has already existed, Override it?", "save file", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            return ret == JOptionPane.YES_OPTION;
        }
        return true;
    }

    /**
     * Returns true without writing anything when no save callback is set.
     */
    public boolean doSaveFile(Path savePath) throws IOException {
        if (saveFileEvent == null) {
            return true;
        }
        HanituEnv.verbose(() -> "save file : " + savePath);

        // write into a temporary file first, then replace the target with it
        Path tmp = savePath.getParent().resolve(savePath.getFileName().toString() + ".tmp");
        // The temp file sits beside the target, for example /d/a.txt.tmp for /d/a.txt. It becomes
        // the target only when the callback returns true.
        boolean movedOk = false;
        try (OutputStream os = Files.newOutputStream(tmp)) {
            if (saveFileEvent.accept(host, os)) {
                Files.deleteIfExists(savePath);
                Files.move(tmp, savePath);
                movedOk = true;
            }
        } finally {
            // Removes the temp file whenever it was not moved: the callback returned false or an
            // exception was thrown.
            Files.deleteIfExists(tmp);
        }
        return movedOk;
    }

    public void quit() {
        // quitEvent runs only when the user did not cancel and any requested save succeeded.
        if (askSaveCurrentFile()) {
            HanituEnv.verbose("quit");
            if (quitEvent != null) {
                quitEvent.accept(host);
            }
        }
    }

    public void registerMenu(MenuSession menu) {
        List<JMenuItem> ret = new ArrayList<>(5);
        ret.add(MenuSession.createMenuItem("New", 'n', KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK), e -> newEmptyFile()));
        ret.add(MenuSession.createMenuItem("Open", 'o', KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK), e -> openFile()));
        // A null entry becomes a separator between Open and Save.
        ret.add(null);
        ret.add(MenuSession.createMenuItem("Save", 's', KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK), e -> askSaveCurrentFile(false)));
        ret.add(MenuSession.createMenuItem("Save As", 'a', KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), e -> askSaveCurrentFile(true)));

        JMenuItem exit = MenuSession.createMenuItem("Exit", 'x', null, e -> quit());
        // Group 0 puts New…Save As at the top of the File menu. The -1 call then appends Exit at
        // the end, preceded by a separator because the menu already holds items.
        menu.addMenuItems(MenuSession.MENU_FILE, ret, 0);
        menu.addMenuItems(MenuSession.MENU_FILE, Collections.singletonList(exit), -1);
    }
}
