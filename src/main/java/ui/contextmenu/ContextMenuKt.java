/*
 * Modifier factories for context menus, plus the routine that gathers menu items from a node
 * subtree. collectMenuItems visits every descendant that carries the context-menu traverse key.
 * The visitor records items and filters in a MenuCollector. Then, in a single pass, it drops
 * separators that lead, repeat or trail, and items any filter rejects. The result is wrapped as
 * MenuData over a cached list view.
 */
package ui.contextmenu;

import anchor.AnchorState;

import callbacks.Callback;

import collection.ItemList;
import collection.ListView;
import collection.MutableItemList;

import kotlin.jvm.functions.Function1;

import menubuilder.MenuCollector;

import menudata.MenuComponent;
import menudata.MenuData;
import menudata.MenuSeparator;

import menustate.MenuCoordinator;

import node.NodeTraversal;
import node.TreeNode;

import textinput.BoundsProvider;
import textinput.DismissCallback;
import textinput.MenuConfig;
import textinput.PositionCallback;

public abstract class ContextMenuKt {
    public static final androidx.compose.ui.g_2 contextMenuGestures(androidx.compose.ui.g_2 modifier,
            MenuCoordinator coordinator) {
        return modifier.d(new ContextMenuGestureElement(coordinator));
    }

    public static final MenuData collectMenuItems(TreeNode node) {
        // The collector is the shared sink: both callbacks below write into its items and filters
        // lists.
        MenuCollector collector = new MenuCollector();
        ContextMenuFunctionReference addFilter = new ContextMenuFunctionReference(1, collector, MenuCollector.class,
                "addFilter", "addFilter$foundation(Lkotlin/jvm/functions/Function1;)V", 0, (byte) 1);
        Callback addItem = new Callback(collector, (byte) 5);
        Callback visitor = new Callback(addItem, addFilter);
        // Visits only descendants whose traverse key matches ContextMenuDefaults.TRAVERSE_KEY, the
        // key ContextMenuAreaNode returns.
        NodeTraversal.traverseDescendants(node, ContextMenuDefaults.TRAVERSE_KEY, visitor);
        MutableItemList result = new MutableItemList();
        ItemList items = collector.items;
        Object[] content = items.content;
        int size = items.size;
        int index = 0;
        // atStart stays 1 until the first item that is not a separator is seen. previous is the
        // last component actually kept, so a rejected item never becomes previous.
        int atStart = 1;
        MenuComponent previous = null;
        MenuSeparator separator;
        while (true) {
            separator = MenuSeparator.INSTANCE;
            if (index >= size) {
                break;
            }
            MenuComponent component = (MenuComponent) content[index];
            // Leading and repeated separators and items rejected by a filter are skipped
            added: {
                // While atStart is 1 a separator is skipped outright, so the list never begins
                // with one.
                if (atStart == 0 || component != separator) {
                    rejected: {
                        // A separator right after a kept separator is skipped. Example: items A,
                        // sep, sep, B, sep give A, sep, B after the trailing check below.
                        if (component != separator || previous != separator) {
                            if (component != separator) {
                                ItemList filters = collector.filters;
                                Object[] filterContent = filters.content;
                                int filterCount = filters.size;
                                for (int i = 0; i < filterCount; i++) {
                                    // A component is kept only if every filter returns true. The
                                    // first false stops the check and skips the item, while
                                    // separators never go through filters.
                                    if (!(Boolean) ((Function1) filterContent[i]).invoke(component)) {
                                        break rejected;
                                    }
                                }
                            }
                            result.add(component);
                            atStart = 0;
                            previous = component;
                            break added;
                        }
                    }
                    // The item was rejected or was a repeated separator. It ends the leading phase
                    // only once a component has been kept, and leaves previous as it was, so with
                    // A, sep, C rejected, sep, B the second separator is also dropped.
                    atStart = previous == null ? 1 : 0;
                }
            }
            index++;
        }
        // A trailing separator is dropped
        if ((MenuComponent) (!result.isEmpty() ? result.content[result.size - 1] : null) == separator) {
            result.removeAt(result.size - 1);
        }
        Object empty = MenuData.EMPTY;
        ListView view = result.listView;
        // The list view is created once and cached on the list, so later calls reuse it.
        if (view == null) {
            view = new ListView(result, (byte) 0);
            result.listView = view;
        }
        return new MenuData(view);
    }

    /**
     * Wraps the config in a ContextMenuAreaElement and returns that element as the modifier.
     */
    public static final androidx.compose.ui.g_2 contextMenuArea(androidx.compose.ui.g_2.a_2 companion,
            MenuConfig config) {
        ContextMenuAreaElement element = new ContextMenuAreaElement(config);
        return element;
    }

    /**
     * Chains an element that carries the anchor state, the two callbacks and the bounds provider
     * onto the given modifier.
     */
    public static final androidx.compose.ui.g_2 contextMenuPosition(androidx.compose.ui.g_2 modifier,
            AnchorState anchor, PositionCallback positionCallback, DismissCallback dismissCallback,
            BoundsProvider positionProvider) {
        return modifier.d(new ContextMenuPositionElement(anchor, positionCallback, dismissCallback, positionProvider));
    }
}
