/*
 * Owns a menu bar with File, Edit, View and Help menus, installed on the host frame at
 * construction. A parallel list of titles keeps each title at the same position as its menu in the
 * bar. Other parts add items in separator-delimited groups through addMenuItems and remove them by
 * text through removeMenuItems. The static factories build plain and check-box items with an
 * optional mnemonic, accelerator and listener.
 */
package cclo.hanitu.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class MenuSession {

    public static final String MENU_FILE = "File";
    public static final String MENU_EDIT = "Edit";
    public static final String MENU_VIEW = "View";
    public static final String MENU_HELP = "Help";

    private final JMenuBar menuBar;
    /**
     * Must stay in step with menuBar: every insertion or removal of a menu updates both at the
     * same position.
     */
    private final List<String> index = new ArrayList<>();

    public MenuSession(JFrame host) {
        this.menuBar = new JMenuBar();

        menuBar.add(createMenu(MENU_FILE, 'F'));
        index.add(MENU_FILE);

        menuBar.add(createMenu(MENU_EDIT, 'E'));
        index.add(MENU_EDIT);

        menuBar.add(createMenu(MENU_VIEW, 'V'));
        index.add(MENU_VIEW);

        menuBar.add(createMenu(MENU_HELP, 'H'));
        index.add(MENU_HELP);

        host.setJMenuBar(menuBar);
    }

    public JMenuBar getMenuBar() {
        return menuBar;
    }

    public void addMenuItems(String menuTitle, List<JMenuItem> items) {
        addMenuItems(menuTitle, items, 0);
    }

    /**
     *
     * @param menuTitle        : title of the menu; a missing menu is created
     *                         before the Help menu
     * @param items            : null will add a separator to this menu. i.e.
     *                         ...., a, null, b, ..
     * @param insertGroupIndex : separator group to insert at; 0 means the top,
     *                         positive counts from the top, -1 means the end,
     *                         other negative values count from the end
     */
    public void addMenuItems(String menuTitle, List<JMenuItem> items, int insertGroupIndex) {
        int i = index.indexOf(menuTitle);
        JMenu menu;
        // An unknown title gets a new menu without a mnemonic, inserted just before Help in both
        // the bar and the list.
        if (i == -1) {
            i = index.indexOf(MENU_HELP);
            menu = createMenu(menuTitle, null);
            menuBar.add(menu, i);
            index.add(i, menuTitle);
        } else {
            menu = menuBar.getMenu(i);
        }

        // This local shadows the title list for the rest of the method.
        int index = getRealMenuInsertIndex(menu, insertGroupIndex);

        // When inserting before existing components, a separator placed here ends up after the new
        // items, closing their group.
        if (index != menu.getMenuComponentCount()) {
            menu.add(new JSeparator(), index);
        }
        // Inserting backwards at one fixed position leaves the items in their list order.
        for (i = items.size() - 1; i >= 0; i--) {
            JMenuItem item = items.get(i);
            if (item == null) {
                menu.add(new JSeparator(), index);
            } else {
                menu.add(item, index);
            }
        }
        // A separator before the group is added unless it sits at the top. For example, appending
        // Exit (-1) to [a, b] gives position 2, then [a, b, Exit], then [a, b, separator, Exit].
        if (index > 0) {

            menu.add(new JSeparator(), index);
        }

    }

    /**
     * Maps a group number to a component position. 0 is the top; -1 or a group number beyond the
     * separators is the end. A positive n is the position of the n-th separator, and a value below
     * -1 is the position of separator (count + n). For example, with three separators, -2 gives
     * the first separator, and any result at or below zero gives 0.
     */
    private int getRealMenuInsertIndex(JMenu menu, int insertGroupIndex) {
        if (insertGroupIndex == 0) {
            return 0;
        }
        int size = menu.getMenuComponentCount();
        if (insertGroupIndex > 0) {
            for (int ret = 0, i = 0; i < size; i++) {
                if (menu.getMenuComponent(i) instanceof JSeparator) {
                    ret++;
                }
                if (ret == insertGroupIndex) {
                    return i;
                }
            }
        } else if (insertGroupIndex < -1) {
            Map<Integer, Integer> cache = new HashMap<>();
            int count = 0;
            for (int i = 0; i < size; i++) {
                if (menu.getMenuComponent(i) instanceof JSeparator) {
                    count++;
                    cache.put(count, i);
                }
            }
            if ((count + insertGroupIndex) <= 0) {
                return 0;
            } else {
                return cache.get(count + insertGroupIndex);
            }
        }
        return size;
    }

    /**
     * Drops every item whose text is in the set, then rebuilds the menu from what remains; a menu
     * left empty is removed from both the bar and the title list.
     */
    public void removeMenuItems(String menuTitle, Set<String> set) {
        int i = index.indexOf(menuTitle);
        if (i < 0) {
            return;
        }
        JMenu menu = menuBar.getMenu(i);
        ArrayList<Component> menuItems = new ArrayList<>(Arrays.asList(menu.getMenuComponents()));
        menuItems.removeIf((t) -> {
            return t instanceof JMenuItem && set.contains(((JMenuItem) t).getText());
        });
        // Walking from the end removes the second of each pair of adjacent separators, so runs
        // collapse to one.
        for (i = menuItems.size() - 1; i > 0; i--) {
            if (menuItems.get(i) instanceof JSeparator && menuItems.get(i - 1) instanceof JSeparator) {
                menuItems.remove(i);
            }
        }
        // Separators left at the top after removal are stripped.
        while (!menuItems.isEmpty() && menuItems.get(0) instanceof JSeparator) {
            menuItems.remove(0);
        }
        menu.removeAll();
        if (!menuItems.isEmpty()) {
            menuItems.forEach(menu::add);
        } else {
            menuBar.remove(menu);
            index.remove(menuTitle);
        }

    }

    public static JMenuItem createMenuItem(String text, Character mnemonic, ActionListener action) {
        return createMenuItem(text, mnemonic, null, action);
    }

    /**
     * The int is a key code; the keystroke carries no modifier keys, so VK_F1 means plain F1.
     */
    public static JMenuItem createMenuItem(String text, Character mnemonic, int shortcut, ActionListener action) {
        return createMenuItem(text, mnemonic, KeyStroke.getKeyStroke(shortcut, 0), action);
    }

    public static JMenuItem createMenuItem(String text, Character mnemonic, KeyStroke shortcut, ActionListener action) {
        JMenuItem ret = new JMenuItem(text);
        if (mnemonic != null) {
            ret.setMnemonic(mnemonic);
        }
        if (shortcut != null) {
            ret.setAccelerator(shortcut);
        }
        if (action != null) {
            ret.addActionListener(action);
        }
        return ret;
    }

    public static JCheckBoxMenuItem createCheckBoxMenuItem(String text, Character mnemonic, Supplier<Boolean> getter, BiConsumer<ActionEvent, Boolean> action) {
        return createCheckBoxMenuItem(text, mnemonic, null, getter, action);
    }

    public static JCheckBoxMenuItem createCheckBoxMenuItem(String text, Character mnemonic, int shortcut, Supplier<Boolean> getter, BiConsumer<ActionEvent, Boolean> action) {
        return createCheckBoxMenuItem(text, mnemonic, KeyStroke.getKeyStroke(shortcut, 0), getter, action);
    }

    /**
     * After the action runs with the new check state, the box is reset from the getter, so the
     * getter decides the shown state: if the action refuses the change, the tick reverts.
     */
    public static JCheckBoxMenuItem createCheckBoxMenuItem(String text, Character mnemonic, KeyStroke shortcut, Supplier<Boolean> getter, BiConsumer<ActionEvent, Boolean> action) {
        Objects.requireNonNull(getter);
        Objects.requireNonNull(action);
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
        if (mnemonic != null) {
            item.setMnemonic(mnemonic);
        }
        if (shortcut != null) {
            item.setAccelerator(shortcut);
        }
        item.addActionListener(e -> {
            action.accept(e, item.isSelected());
            item.setSelected(getter.get());
        });
        item.setSelected(getter.get());
        return item;
    }

    private static JMenu createMenu(String text, Character mnemonic) {
        JMenu ret = new JMenu(text);
        if (mnemonic != null) {
            ret.setMnemonic(mnemonic);
        }
        return ret;
    }

}
