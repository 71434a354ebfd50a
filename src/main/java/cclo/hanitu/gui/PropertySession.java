/*
 * Builds a labelled property editor inside a host panel from a list of field descriptors. reset
 * clears the panel, creates one editing component per descriptor, and lays out name labels,
 * editors and optional unit labels in rows with a SpringLayout. Each editor writes back to its
 * descriptor through Swing listeners, and each successful write calls updateAllFields, which
 * reruns the refresh callbacks collected while building so every editor re-reads its value, then
 * notifies the update callback. Runtime errors from setters are shown in a message dialog instead
 * of propagating.
 */
package cclo.hanitu.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class PropertySession {
	private final JPanel host;
	private final SpringLayout layout = new SpringLayout();
	
	/**
	 * Rebuilt together with components by reset, so components.get(i) is the editor built for
	 * fields.get(i).
	 */
	protected final List<FieldInfo> fields = new ArrayList<>(); 
	protected final List<JComponent> components = new ArrayList<>();
	/**
	 * Refresh callbacks that copy a descriptor's current value back into its editor; read-only
	 * String and fallback text fields register none.
	 */
	protected final List<Runnable> updateFieldEvents = new ArrayList<>();
	
	/**
	 * Run while typing, each time a numeric text field's content parses; may be null.
	 */
	private Runnable modifyEvent;
	/**
	 * Run at the end of every updateAllFields; may be null.
	 */
	private Runnable updateEvent;
	
	public PropertySession(JPanel host) {
		this.host = host;
		host.setLayout(layout);
	}
	
	public SpringLayout getLayout() {
		return layout;
	}
	
	/**
	 * The index follows the order of the list last passed to reset.
	 */
	public JComponent getField(int index) {
		return components.get(index);
	}
	
	public void setOnModifyEvent(Runnable r) {
		modifyEvent = r;
	}
	
	public void setOnUpdateEvent(Runnable r) {
		updateEvent = r;
	}
	
	/**
	 * A null or empty list leaves the panel emptied, and the method returns without revalidating
	 * or repainting.
	 */
	public void reset(List<FieldInfo> fields) {
		host.removeAll();
		this.fields.clear();
		components.clear();
		updateFieldEvents.clear();
		if (fields == null || fields.isEmpty()) {
			return;
		}
		this.fields.addAll(fields);
		
		int size = fields.size();
		
		JComponent pre = null;
		JComponent leftSideMaxWidthLabel = null;
		JComponent rightSideMaxWidthLabel = null;
		int leftSideLabelMaxLength = 0;
		int rightSideLabelMaxLength = 0;
		for (int index = 0; index < size; ++index) {
			FieldInfo info = fields.get(index);
			JComponent leftSideLabel = new JLabel(info.name);
			leftSideLabel.setToolTipText(info.tip);
			JComponent field = createField(info);
			host.add(leftSideLabel);
			host.add(field);

			// A row with an empty name is anchored on its editor, 7 pixels below the previous
			// row's anchor or the panel top, and the empty label follows the editor's baseline;
			// named rows anchor on the label instead.
			if (info.name.isEmpty()) {
				if (pre != null) {
		            layout.putConstraint(SpringLayout.NORTH, field, 7, SpringLayout.SOUTH, pre);
				} else {
		            layout.putConstraint(SpringLayout.NORTH, field, 7, SpringLayout.NORTH, host);
				}
	            
	            layout.putConstraint(SpringLayout.WEST, leftSideLabel, 5, SpringLayout.WEST, host);
	            layout.putConstraint(SpringLayout.BASELINE, leftSideLabel, 0, SpringLayout.BASELINE, field); // 标签和输入框需要在基线上对齐
	            pre = field;
	        } else {
	        	if (pre != null) {
		            layout.putConstraint(SpringLayout.NORTH, leftSideLabel, 7, SpringLayout.SOUTH, pre);
				} else {
		            layout.putConstraint(SpringLayout.NORTH, leftSideLabel, 7, SpringLayout.NORTH, host);
				}
	            layout.putConstraint(SpringLayout.WEST, leftSideLabel, 5, SpringLayout.WEST, host);
	            layout.putConstraint(SpringLayout.BASELINE, field, 0, SpringLayout.BASELINE, leftSideLabel); // 标签和输入框需要在基线上对齐
		        pre = leftSideLabel;
	        }
			
			// The widest label is chosen by character count, not pixel width; with names "x" and
			// "speed", the "speed" label becomes the column edge for all editors.
			if (info.name.length() > leftSideLabelMaxLength) {
				leftSideLabelMaxLength = info.name.length();
				leftSideMaxWidthLabel = leftSideLabel;
	        }
			// A unit label is pinned 5 pixels from the panel's right edge on its editor's
			// baseline.
			if (info.unit != null) {
				JLabel rightSideLabel = new JLabel(info.unit);
				if (info.unit.length() > rightSideLabelMaxLength) {
					rightSideLabelMaxLength = info.unit.length();
					rightSideMaxWidthLabel = rightSideLabel;
		        }
				host.add(rightSideLabel);
				layout.putConstraint(SpringLayout.EAST, rightSideLabel, -5, SpringLayout.EAST, host);
				layout.putConstraint(SpringLayout.BASELINE, rightSideLabel, 0, SpringLayout.BASELINE, field); // 标签和输入框需要在基线上对齐
			}
		}
		
		// Horizontal constraints are set after the loop because the widest name label and the
		// widest unit label are only known once every row exists.
		for (JComponent field : components) {
			layout.putConstraint(SpringLayout.WEST, field, 5, SpringLayout.EAST, leftSideMaxWidthLabel);
		}
		if (rightSideMaxWidthLabel == null) {
			for (JComponent field : components) {
				layout.putConstraint(SpringLayout.EAST, field, -5, SpringLayout.EAST, host);
			}
		} else {
			for (JComponent field : components) {
				layout.putConstraint(SpringLayout.EAST, field, -5, SpringLayout.WEST, rightSideMaxWidthLabel);
			}
		}
		
		// Pushes the current values into the new editors and fires the update callback once.
		updateAllFields();
		host.validate();
		
		// The preferred height is read from the last editor's south spring after validate, so an
		// enclosing container can size to all rows; the width keeps the panel's current width.
		if (!components.isEmpty()) {
			Spring s = layout.getConstraint(SpringLayout.SOUTH, components.get(components.size() - 1));
			host.setPreferredSize(new Dimension(host.getWidth(),  s.getValue()));
		}
		host.repaint();
	}
	
	/**
	 * Known descriptor subclasses get dedicated editors; any other descriptor gets an editor
	 * chosen by the runtime type of its current value.
	 */
	protected JComponent createField(FieldInfo field) {
		JComponent ret;
		if (field instanceof FieldInfo.ArrayFieldInfo) {
			FieldInfo.ArrayFieldInfo af = (FieldInfo.ArrayFieldInfo) field;
			JComboBox jcb = new JComboBox<>(af.array);
			jcb.setSelectedIndex(af.get());
			// The combo writes back the selected index, not the item.
			jcb.addActionListener(wrapError(e -> af.set(jcb.getSelectedIndex())));
			updateFieldEvents.add(() -> jcb.setSelectedIndex(af.get()));
			ret = jcb;
		} else if (field instanceof FieldInfo.ActionFieldInfo) {
			FieldInfo.ActionFieldInfo ac = (FieldInfo.ActionFieldInfo) field;
			JButton but = new JButton(ac.get());
			but.setMargin(new Insets(0,0,0,0));
			// The action may change other values, so every editor is refreshed afterwards.
			but.addActionListener(e -> {
				ac.action.actionPerformed(e);
				updateAllFields();
			});
			// A no-op entry gives this button a refresh callback like every other subclass editor.
			updateFieldEvents.add(() -> {});
			ret = but;
		} else if (field instanceof FieldInfo.ValueFieldInfo) {
			FieldInfo.ValueFieldInfo vf = (FieldInfo.ValueFieldInfo) field;
			JTextField jtf = new JTextField();
			jtf.setText(vf.get().toString());
			// Commits on Enter or focus loss; unparsable text shows "wrong number format" and
			// leaves the value unchanged.
			ActionListener action = wrapNumberError(e -> vf.set(Double.parseDouble(jtf.getText())));
			jtf.addActionListener(action);
			setFocusEvent(jtf, action);
			// The cast selects the Function overload of setEditingFormatCheck.
			setEditingFormatCheck(jtf, (Function<String, Number>) Double::parseDouble);
			updateFieldEvents.add(() -> jtf.setText(vf.get().toString()));
			ret = jtf;
		} else if (field instanceof FieldInfo.BooleanFieldInfo) {
			FieldInfo.BooleanFieldInfo bf = (FieldInfo.BooleanFieldInfo) field;
			JButton but = new JButton(bf.get());
			but.setMargin(new Insets(0,0,0,0));
			// The button's current text is handed to the setter, and the refresh then relabels the
			// button from the descriptor.
			but.addActionListener(wrapError(e -> bf.set(but.getText())));
			updateFieldEvents.add(() -> but.setText(bf.get()));
			ret = but;
		} else {
			ret = addFieldByType(field, field.get());
		}
		
		components.add(ret);
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public JComponent addFieldByType(FieldInfo field, Object value) {
		JComponent ret;
		if (value instanceof Color) {
			FieldInfo<Color> fc = (FieldInfo<Color>) field;
			JButton but = new JButton(" ");
			but.setMargin(new Insets(0,0,0,0));
			but.addActionListener(e -> {
				// The chooser opens on the button's current colour; cancelling returns null, so
				// the value is untouched, but editors are still refreshed.
				Color c = JColorChooser.showDialog(host, fc.name, but.getBackground());
				if (c != null) {
					fc.set(c);
				}
				updateAllFields();
			});
			updateFieldEvents.add(() -> but.setBackground(fc.get()));
			ret = but;
		} else if (value instanceof Integer) {
			FieldInfo<Integer> fi = (FieldInfo<Integer>) field;
			JTextField jtf = new JTextField();
			jtf.setText(fi.get().toString());
			ActionListener action = wrapNumberError(e -> fi.set(Integer.parseInt(jtf.getText())));
			jtf.addActionListener(action);
			setFocusEvent(jtf, action);
			setEditingFormatCheck(jtf, (Function<String, Number>) Integer::parseInt);
			updateFieldEvents.add(() -> jtf.setText(field.get().toString()));
			ret = jtf;
		} else if (value instanceof String) {
			FieldInfo<String> fs = (FieldInfo<String>) field;
			JTextField jtf = new JTextField();
			jtf.setText(fs.get());
			// Without a setter the text field is read-only.
			if (field.setter == null) {
				jtf.setEditable(false);
			} else {
				ActionListener action = wrapError(e -> fs.set(jtf.getText()));
				jtf.addActionListener(action);
				setFocusEvent(jtf, action);
				updateFieldEvents.add(() -> jtf.setText(fs.get()));
			}
			ret = jtf;
		} else {
			JTextField jtf = new JTextField();
			jtf.setText(field.get().toString());
			if (field.setter == null) {
				jtf.setEditable(false);
			} else {
				// Values of other types are converted from the typed text by the descriptor
				// itself.
				ActionListener action = wrapError(e -> field.setByString(jtf.getText()));
				jtf.addActionListener(action);
				setFocusEvent(jtf, action);
				updateFieldEvents.add(() -> jtf.setText(field.get().toString()));
			}
			ret = jtf;
		}
		return ret;
	}
	
	/**
	 * On success all editors are refreshed; on a RuntimeException the error is shown and no
	 * refresh runs, so the typed text stays visible.
	 */
	private ActionListener wrapError(Consumer<ActionEvent> action) {
		return e -> {
			try {
				action.accept(e);
				updateAllFields();
			} catch (RuntimeException ex) {
				MessageSession.showError(host, "unknown", ex);
			}
		};
	}
	private ActionListener wrapNumberError(Consumer<ActionEvent> action) {
		return e -> {
			try {
				action.accept(e);
				updateAllFields();
			} catch (NumberFormatException ex) {
				MessageSession.showError(host, "wrong number format", ex);
			} catch (RuntimeException ex) {
				MessageSession.showError(host, "unknown", ex);
			}
		};
	}
	/**
	 * Runs on every caret move; a parse only colours the field and never writes the value, which
	 * happens on commit. Empty text leaves the colour and tooltip as they were.
	 */
	private void setEditingFormatCheck(JTextField jtf, Function<String, ? extends Number> test) {
		jtf.addCaretListener(e -> {
			String text = jtf.getText();
			if (!text.isEmpty()) {
				try {
					test.apply(text);
					jtf.setForeground(Color.BLACK);
					jtf.setToolTipText(null);
					if (modifyEvent != null) {
						modifyEvent.run();
					}
				} catch (NumberFormatException ex) {
					jtf.setForeground(Color.RED);
					jtf.setToolTipText("Wrong Number Format");
				}
			}
		});
	}
	/**
	 * Unlike the parse-based check, empty text gets its own "empty content" tooltip.
	 */
	private void setEditingFormatCheck(JTextField jtf, Predicate<String> test) {
		jtf.addCaretListener(e -> {
			String text = jtf.getText();
			if (test.test(text)) {
				jtf.setForeground(Color.BLACK);
				jtf.setToolTipText(null);
				if (modifyEvent != null) {
					modifyEvent.run();
				}
			} else {
				if (text.isEmpty()) {
					jtf.setForeground(Color.RED);
					jtf.setToolTipText("empty content");
				} else {
					jtf.setForeground(Color.RED);
					jtf.setToolTipText("Wrong Number Format");
				}
			}
		});
	}
	/**
	 * Commits on focus loss only if the text differs from what it held when focus was gained,
	 * passing a null event.
	 */
	private void setFocusEvent(JTextField jtf, ActionListener update) {
		jtf.addFocusListener(new FocusListener() {
			String content;
			@Override
			public void focusGained(FocusEvent e) {
				content = jtf.getText();
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (content != null && !content.equals(jtf.getText())) {
					update.actionPerformed(null);
				}
			}
		});
	}
	
	/**
	 * Callbacks run in the order editors were built, then the update callback.
	 */
	public void updateAllFields() {
		updateFieldEvents.forEach(Runnable::run);
		
		if (updateEvent != null) {
			updateEvent.run();
		}
	}
}
