/*
 * Shows a modal dialog that edits one scheduled task: its name, command, directory, parameters,
 * mail, maximum duration, automatic start, repeat and end times, and a day mask. edit loads the
 * given Task into the widgets through setTask, blocks while the dialog is shown, and returns
 * whether a save succeeded. Each time value has a text field and a slider kept in step: committing
 * the text parses it into the slider, and moving the slider writes the formatted text back, while
 * reshowTimes updates which time controls are enabled. Saving checks the inputs in order against
 * App.tasker and the file system, and only when every check passes writes all values into the same
 * Task object with one set call.
 */
package tangram.scheduler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Kontrolér okna editácie definície úlohy.
 */
public class TaskEdit extends JDialog {
  /**
   * Each layout below is given to exactly one panel in jbInit; gridBagLayout1 lays out the dialog
   * itself in three rows: the task panel across both columns, then the auto-start panel beside the
   * day checkboxes, then the buttons.
   */
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayoutTask = new GridBagLayout();
  private final GridBagLayout gridBagLayoutDuration = new GridBagLayout();
  private final GridBagLayout gridBagLayoutDays = new GridBagLayout();
  private final GridBagLayout gridBagLayoutStart = new GridBagLayout();
  private final GridBagLayout gridBagLayoutRepeat = new GridBagLayout();
  private final GridBagLayout gridBagLayoutEnd = new GridBagLayout();
  private final GridBagLayout gridBagLayoutBottom = new GridBagLayout();
  private final GridBagLayout gridBagLayoutAuto = new GridBagLayout();

  private final JPanel jPanelTask = new JPanel();
  private final JPanel jPanelDuration = new JPanel();
  private final JPanel jPanelDays = new JPanel();
  private final JPanel jPanelStart = new JPanel();
  private final JPanel jPanelRepeat = new JPanel();
  private final JPanel jPanelEnd = new JPanel();
  private final JPanel jPanelAuto = new JPanel();
  private final JPanel jPanelBottom = new JPanel();

  private final JLabel jLabelName = new JLabel();
  private final JLabel jLabelCommand = new JLabel();
  private final JLabel jLabelDir = new JLabel();
  private final JLabel jLabelParams = new JLabel();
  private final JLabel jLabelMail = new JLabel();

  private final JLabel jLabelDuration = new JLabel();
  private final JLabel jLabelStart = new JLabel();
  private final JLabel jLabelRepeat = new JLabel();
  private final JLabel jLabelEnd = new JLabel();

  /**
   * The day checkboxes are enabled only while jAuto is selected, and makeDays turns them into the
   * task's day mask.
   */
  private final JCheckBox jPon = new JCheckBox();
  private final JCheckBox jUto = new JCheckBox();
  private final JCheckBox jStr = new JCheckBox();
  private final JCheckBox jStv = new JCheckBox();
  private final JCheckBox jPia = new JCheckBox();
  private final JCheckBox jSob = new JCheckBox();
  private final JCheckBox jNed = new JCheckBox();
  private final JCheckBox jFirst = new JCheckBox();
  private final JCheckBox jLast = new JCheckBox();
  private final JCheckBox jAuto = new JCheckBox();

  /**
   * Each of these four text fields is paired with the slider of the same suffix below; doSave
   * reads the text fields, not the sliders, so the handlers rewrite the text after every slider
   * change to keep the two in agreement.
   */
  private final JTextField jDuration = new JTextField();
  private final JTextField jStart = new JTextField();
  private final JTextField jRepeat = new JTextField();
  private final JTextField jEnd = new JTextField();

  private final JTextField jDir = new JTextField();
  private final JButton jFind = new JButton();
  private final JTextField jCommand = new JTextField();
  private final JScrollPane jScrollPaneParams = new JScrollPane();
  private final JTextArea jParams = new JTextArea();
  private final JTextField jName = new JTextField();

  /**
   * Slider values are whole minutes, as the handlers pass getValue straight to
   * Task.minutesToString.
   */
  private final JSlider jSliderDuration = new JSlider();
  private final JSlider jSliderStart = new JSlider();
  private final JSlider jSliderRepeat = new JSlider();
  private final JSlider jSliderEnd = new JSlider();
  private final JButton jOk = new JButton();
  private final JButton jCancel = new JButton();
  private final JTextField jMail = new JTextField();
  

  // údaje o priamo editovanej úlohe
  private Task task;
  // či bola úloha uložená
  private boolean saved;

  /**
   * The dialog is always modal; if building the widgets throws, the error is shown and the
   * constructor still returns the partly built dialog.
   */
  public TaskEdit(Frame parent, String title) {
    super(parent, title, true);
    try {
      jbInit();
    } catch (Throwable e) {
      Swing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    this.setSize(new Dimension(617, 512));
    this.setLayout(gridBagLayout1);
    // Closing through the window frame behaves like Cancel: setVisible in edit returns and saved
    // stays false.
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    jPanelTask.setLayout(gridBagLayoutTask);
    jPanelDays.setLayout(gridBagLayoutDays);
    jPanelDuration.setLayout(gridBagLayoutDuration);
    jPanelStart.setLayout(gridBagLayoutStart);
    jPanelRepeat.setLayout(gridBagLayoutRepeat);
    jPanelEnd.setLayout(gridBagLayoutEnd);
    jPanelAuto.setLayout(gridBagLayoutAuto);
    jPanelBottom.setLayout(gridBagLayoutBottom);

    jPon.setText("Pondelok");
    jUto.setText("Utorok");
    jStr.setText("Streda");
    jStv.setText("Štvrtok");
    jPia.setText("Piatok");
    jSob.setText("Sobota");
    jNed.setText("Nedeľa");
    jFirst.setText("Prvého");
    jLast.setText("Posledného");
    jAuto.setText("Automatické spúšťanie");
    // A JCheckBox ChangeListener fires on every model change, such as rollover or press, not only
    // on selection, so jAutoChanged can run several times per click; this is harmless because it
    // only recomputes enabled state from the current selection.
    jAuto.addChangeListener((ChangeEvent e) -> {
      jAutoChanged();
    });

    // Both losing focus and pressing Enter commit the typed time, so a value is parsed even when
    // the user tabs away without Enter; the same pairing is used for the start, repeat and end
    // fields.
    jDuration.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        jDurationChanged();
      }
    });
    jDuration.addActionListener((ActionEvent e)->{ jDurationChanged();});
    
    jStart.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        jStartChanged();
      }
    });
    jStart.addActionListener((ActionEvent e)->{ jStartChanged();});
    
    jRepeat.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        jRepeatChanged();
      }
    });
    jRepeat.addActionListener((ActionEvent e)->{ jRepeatChanged();});
    
    jEnd.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        jEndChanged();
      }
    });
    jEnd.addActionListener((ActionEvent e)->{ jEndChanged();});
    
    jLabelDuration.setText("Max. trvanie");
    jLabelStart.setText("Štart");
    jLabelStart.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabelParams.setText("Parametre");
    jLabelParams.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabelDir.setText("Adresár");
    jLabelDir.setHorizontalAlignment(SwingConstants.RIGHT);
    jFind.setText("Vyhľadať");
    jLabelCommand.setText("Príkaz");
    jLabelCommand.setHorizontalAlignment(SwingConstants.RIGHT);
    // A JTextArea would otherwise insert a tab character, so Tab is intercepted to move focus
    // instead.
    jParams.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        jParams_keyPressed(e);
      }
    });
    jLabelName.setText("Názov");
    jLabelName.setHorizontalAlignment(SwingConstants.RIGHT);
    jScrollPaneParams.getViewport().add(jParams, null);
    // In each time row the text field keeps its fixed width at the left, and the slider, with
    // weightx 1, takes the rest of the width.
    jPanelDuration.add(jDuration, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelDuration.add(jSliderDuration, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    jPanelStart.add(jStart, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelStart.add(jSliderStart, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    jPanelRepeat.add(jRepeat, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelRepeat.add(jSliderRepeat, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    jPanelEnd.add(jEnd, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelEnd.add(jSliderEnd, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

    jPanelTask.add(jLabelName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
    jPanelTask.add(jName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The parameter area is the only component in the task panel with weighty 1, and the task
    // panel is the only dialog row with weighty 1, so any extra dialog height goes to the
    // parameter area.
    jPanelTask.add(jScrollPaneParams, new GridBagConstraints(1, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanelTask.add(jLabelCommand, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
    jPanelTask.add(jCommand, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelTask.add(jFind, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
    jPanelTask.add(jLabelDir, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
    jPanelTask.add(jDir, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelTask.add(jLabelParams, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 12, 6), 0, 0));

    jPanelTask.add(jLabelMail, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
    jPanelTask.add(jMail, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    jPanelTask.add(jLabelDuration, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(16, 0, 0, 6), 0, 0));

    jPanelTask.add(jPanelDuration, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));
    // The auto-start checkbox spans columns 0 and 1 so it sits under the labels and fields instead
    // of in the label column alone.
    jPanelTask.add(jAuto, new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));
    jPanelAuto.add(jLabelStart, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 12, 6), 0, 0));
    jPanelAuto.add(jPanelStart, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
    jPanelAuto.add(jLabelRepeat, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 12, 6), 0, 0));
    jPanelAuto.add(jPanelRepeat, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
    jPanelAuto.add(jLabelEnd, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 12, 6), 0, 0));
    jPanelAuto.add(jPanelEnd, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 0, 0));
    jPanelDays.add(jPon, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 12), 0, 0));
    jPanelDays.add(jUto, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 12), 0, 0));
    jPanelDays.add(jStr, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 12), 0, 0));
    jPanelDays.add(jStv, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 12), 0, 0));
    jPanelDays.add(jPia, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 12), 0, 0));
    jPanelDays.add(jSob, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    jPanelDays.add(jNed, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    jPanelDays.add(jFirst, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    jPanelDays.add(jLast, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanelBottom.add(jOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
    jPanelBottom.add(jCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Auto-start times and day checkboxes share row 1; only the auto panel has weightx 1, so the
    // day panel keeps its preferred width at the right edge.
    this.add(jPanelTask, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 12, 0, 12), 0, 0));
    this.add(jPanelAuto, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 12, 0, 12), 0, 0));
    this.add(jPanelDays, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 12), 0, 0));
    this.add(jPanelBottom, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 0, 12, 0), 0, 0));

    // Duration ranges over 0 to 720 minutes, that is 12 hours, with a minor tick each hour and a
    // major tick every 6 hours.
    jSliderDuration.setMinimum(0);
    jSliderDuration.setMaximum(60 * 12);
    jSliderDuration.setMajorTickSpacing(60 * 6);
    jSliderDuration.setMinorTickSpacing(60);
    jSliderDuration.setPaintTicks(true);
    jSliderDuration.addChangeListener((ChangeEvent e) -> {
      jSliderDurationChanged();
    });

    // The maximum is 60 * 24 - 1 = 1439, so a start time is always a minute within a single day.
    jSliderStart.setMinimum(0);
    jSliderStart.setMaximum(60 * 24 - 1);
    jSliderStart.setMajorTickSpacing(60 * 4);
    jSliderStart.setMinorTickSpacing(60);
    jSliderStart.setPaintTicks(true);
    jSliderStart.addChangeListener((ChangeEvent e) -> {
      jSliderStartChanged();
    });

    // A repeat of 0 means no repetition: reshowTimes then disables the end time and doSave skips
    // the end-before-start check.
    jSliderRepeat.setMinimum(0);
    jSliderRepeat.setMaximum(60 * 12);
    jSliderRepeat.setMajorTickSpacing(60 * 6);
    jSliderRepeat.setMinorTickSpacing(60);
    jSliderRepeat.setPaintTicks(true);
    jSliderRepeat.addChangeListener((ChangeEvent e) -> {
      jSliderRepeatChanged();
    });

    // The end time uses the same 0 to 1439 range as the start, so the two can be compared
    // directly.
    jSliderEnd.setMinimum(0);
    jSliderEnd.setMaximum(60 * 24 - 1);
    jSliderEnd.setMajorTickSpacing(60 * 8);
    jSliderEnd.setMinorTickSpacing(60);
    jSliderEnd.setPaintTicks(true);
    jSliderEnd.addChangeListener((ChangeEvent e) -> {
      jSliderEndChanged();
    });

    jLabelRepeat.setText("Opakovať");
    jLabelRepeat.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabelEnd.setText("Koniec");
    jLabelEnd.setHorizontalAlignment(SwingConstants.RIGHT);
    jOk.setText("Uložiť");
    jOk.addActionListener((ActionEvent e) -> {
      saveAndDispose();
    });
    jCancel.setText("Zrušiť");
    // Cancel only disposes; saved is left as edit reset it, so edit returns false.
    jCancel.addActionListener((ActionEvent e) -> {
      this.dispose();
    });

    // Only the width is fixed; setDisplayWidth keeps each field's own preferred height.
    setDisplayWidth(jDuration, 48);
    setDisplayWidth(jStart, 48);
    setDisplayWidth(jRepeat, 48);
    setDisplayWidth(jEnd, 48);

    jOk.setIcon(Icons.getIcon("ok.png"));
    jCancel.setIcon(Icons.getIcon("cancel.png"));
    jLabelMail.setText("Mail");
    jLabelMail.setHorizontalAlignment(SwingConstants.RIGHT);
    jFind.setIcon(Icons.getIcon("wizard.png"));
    jFind.addActionListener((ActionEvent e) -> {
      jFindActionPerformed();
    });

    // Escape anywhere in the focused dialog clicks Cancel, so it has the same effect as pressing
    // the button.
    jCancel.registerKeyboardAction((ActionEvent e) -> {
      jCancel.doClick();
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  // dodatočné vlastnosti prvkov okna
  // --------------------------------
  // stlačenie Tab-u v jParams
  private void jParams_keyPressed(KeyEvent e) {
    // Consuming the event stops the text area from inserting the tab character.
    if (e.getKeyCode() == KeyEvent.VK_TAB) {
      e.consume();
      // The comparison is exact, so only Shift alone moves back to the directory field; for
      // example Ctrl+Shift+Tab sets further modifier bits and moves forward.
      if (e.getModifiers() == KeyEvent.SHIFT_MASK) {
        jDir.requestFocusInWindow();
      } else {
        // Forward focus goes straight to the auto-start checkbox, passing over the mail and
        // duration rows laid out between them.
        jAuto.requestFocusInWindow();
      }
    }
  }

  // nastavenie šírky zobrazenia u textového editu
  public void setDisplayWidth(JTextField field, int px) {
    Dimension d = new Dimension(px, field.getPreferredSize().height);
    field.setPreferredSize(d);
    // The minimum size is set too because GridBagLayout falls back to minimum sizes when space is
    // short, which could otherwise shrink the field below the set width.
    field.setMinimumSize(d);
  }

  // reakcie na pohnutie posuvníkov
  private void jSliderDurationChanged() {
    // Duration does not call reshowTimes because it affects neither the enabled state nor the
    // colour of the other time fields.
    int minutes = jSliderDuration.getValue();
    jDuration.setText(Task.minutesToString(minutes));
  }

  private void jSliderStartChanged() {
    int minutes = jSliderStart.getValue();
    jStart.setText(Task.minutesToString(minutes));
    // Start, repeat and end all feed reshowTimes, which decides whether the end time is enabled
    // and how it is coloured.
    reshowTimes();
  }

  private void jSliderRepeatChanged() {
    int minutes = jSliderRepeat.getValue();
    jRepeat.setText(Task.minutesToString(minutes));
    reshowTimes();
  }

  private void jSliderEndChanged() {
    int minutes = jSliderEnd.getValue();
    jEnd.setText(Task.minutesToString(minutes));
    reshowTimes();
  }

  // reakcie na zmenu edita
  private void jDurationChanged() {
    // setValue clamps to the slider range, so for example a duration parsing to 800 becomes 720,
    // and the explicit call then rewrites the text from the clamped value. That call is needed
    // because setValue fires no change event when the value does not change, so retyped text equal
    // to the current value would otherwise stay as typed; when the value does change, the handler
    // runs twice, which has no further effect.
    int minutes = Task.minutesFromString(jDuration.getText());
    jSliderDuration.setValue(minutes);
    jSliderDurationChanged();
  }

  private void jStartChanged() {
    int minutes = Task.minutesFromString(jStart.getText());
    jSliderStart.setValue(minutes);
    jSliderStartChanged();
  }

  private void jRepeatChanged() {
    int minutes = Task.minutesFromString(jRepeat.getText());
    jSliderRepeat.setValue(minutes);
    jSliderRepeatChanged();
  }

  private void jEndChanged() {
    int minutes = Task.minutesFromString(jEnd.getText());
    jSliderEnd.setValue(minutes);
    jSliderEndChanged();
  }

  // reakcie na zmenu spúšťania
  private void jAutoChanged() {
    // Clearing auto-start greys out the days but keeps their selection, so re-enabling restores
    // the earlier choice.
    boolean auto = jAuto.isSelected();
    jPon.setEnabled(auto);
    jUto.setEnabled(auto);
    jStr.setEnabled(auto);
    jStv.setEnabled(auto);
    jPia.setEnabled(auto);
    jSob.setEnabled(auto);
    jNed.setEnabled(auto);
    jFirst.setEnabled(auto);
    jLast.setEnabled(auto);
    reshowTimes();
  }

  // zobrazenie času Start a Repeat podľa toho či je Auto
  private void reshowTimes() {
    // The times are read back from the text fields, which the slider handlers have already
    // updated.
    boolean auto = jAuto.isSelected();
    jStart.setEnabled(auto);
    jSliderStart.setEnabled(auto);
    jRepeat.setEnabled(auto);
    jSliderRepeat.setEnabled(auto);
    // ukončovací čas
    if (!auto) {
      jEnd.setEnabled(auto);
      jSliderEnd.setEnabled(auto);
      return;
    }
    // zobrazenie
    int start = Task.minutesFromString(jStart.getText());
    int repeat = Task.minutesFromString(jRepeat.getText());
    int end = Task.minutesFromString(jEnd.getText());
    // The end time only matters for a repeating task, so it is enabled just when repeat is above
    // 0.
    boolean r = repeat > 0;
    jEnd.setEnabled(r);
    jSliderEnd.setEnabled(r);
    if (r) {
      // For example a start of 480 and an end of 420 turns the end red, and equal values are red
      // too, which matches doSave rejecting end <= start; with repeat 0 the colour is left
      // unchanged.
      Color c = start < end ? Color.black : Color.red;
      jEnd.setForeground(c);
    }
  }

  // reakcia na jFind
  private void jFindActionPerformed() {
    // Selection mode allows directories as well as files, so picking a directory puts its name
    // into the command field.
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Hľadanie príkazu");
    fc.setApproveButtonText("Ok");
    fc.setDialogType(JFileChooser.SAVE_DIALOG);
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fc.setFileFilter(new FileNameExtensionFilter("EXE súbory", "exe"));
    String command = jCommand.getText();
    // With a command already entered, the chooser opens on the directory plus command file so the
    // current choice is preselected.
    if (!command.isEmpty()) {
      File file = new File(jDir.getText().trim(), command);
      fc.setSelectedFile(file);
    }
    // Cancelling the chooser leaves the command and directory fields unchanged.
    if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File file = fc.getSelectedFile();
    // The chosen path is split into a file name for the command and its parent for the directory;
    // a path with no parent clears the directory field.
    jCommand.setText(file.getName());
    file = file.getParentFile();
    if (file != null) {
      jDir.setText(file.getAbsolutePath());
    } else {
      jDir.setText("");
    }
  }

  // načítanie údajov úlohy
  private void setTask(Task task) {
    // The mail field follows the global App.config.mailEnabled setting, not anything stored in the
    // task.
    this.task = task;
    jName.setText(task.name);
    jCommand.setText(task.command);
    jDir.setText(task.dir);
    jMail.setText(task.mail);
    jMail.setEnabled(App.config.mailEnabled);
    // Parameters are shown one per line, and the caret is moved to the start so the area scrolls
    // to the first line.
    jParams.setText(task.getParams("\n"));
    jParams.setCaretPosition(0);
    // setSelected can already trigger jAutoChanged while the time texts still hold the previous
    // values, which is why jAutoChanged is called again after the times are refreshed.
    jAuto.setSelected(task.enabled);

    // setValue clamps out-of-range stored values, so for example a stored maximum duration of 900
    // is shown, and later saved, as 720.
    jSliderDuration.setValue(task.minutesMaxDuration);
    jSliderStart.setValue(task.minutesStart);
    jSliderRepeat.setValue(task.minutesRepeat);
    jSliderEnd.setValue(task.minutesEnd);

    // These explicit calls write the texts even when a stored value equals the slider's previous
    // value, a case in which setValue fires no change event.
    jSliderDurationChanged();
    jSliderStartChanged();
    jSliderRepeatChanged();
    jSliderEndChanged();

    // výsledok predošlých -- pre stav jAuto
    jAutoChanged();

    // dni sú bitová maska: Po=1, Ut=2, ... Ne=64, prvý=128, posledný=256
    jPon.setSelected(task.hasDay(Task.DAY_PON));
    jUto.setSelected(task.hasDay(Task.DAY_UTO));
    jStr.setSelected(task.hasDay(Task.DAY_STR));
    jStv.setSelected(task.hasDay(Task.DAY_STV));
    jPia.setSelected(task.hasDay(Task.DAY_PIA));
    jSob.setSelected(task.hasDay(Task.DAY_SOB));
    jNed.setSelected(task.hasDay(Task.DAY_NED));
    jFirst.setSelected(task.hasDay(Task.DAY_FIRST));
    jLast.setSelected(task.hasDay(Task.DAY_LAST));
  }

  // vráti bitovú masku zvolených dní úlohy
  private int makeDays() {
    // Each checkbox adds its flag at most once, so with the values in the comment in setTask,
    // Monday, Tuesday and first gives 1 + 2 + 128 = 131.
    int days = 0;
    if (jPon.isSelected()) {
      days += Task.DAY_PON;
    }
    if (jUto.isSelected()) {
      days += Task.DAY_UTO;
    }
    if (jStr.isSelected()) {
      days += Task.DAY_STR;
    }
    if (jStv.isSelected()) {
      days += Task.DAY_STV;
    }
    if (jPia.isSelected()) {
      days += Task.DAY_PIA;
    }
    if (jSob.isSelected()) {
      days += Task.DAY_SOB;
    }
    if (jNed.isSelected()) {
      days += Task.DAY_NED;
    }
    if (jFirst.isSelected()) {
      days += Task.DAY_FIRST;
    }
    if (jLast.isSelected()) {
      days += Task.DAY_LAST;
    }
    return days;
  }

  // uloženie zmien do tasks
  // -----------------
  private void saveAndDispose() {
    try {
      // The dialog is disposed only when doSave reports success, so after a failed check it stays
      // open with focus on the offending field. If an exception is thrown, saved keeps its earlier
      // value.
      saved = doSave();
      if (saved) {
        this.dispose();
      }
    } catch (Throwable e) {
      // On an exception the dialog stays open so the user can correct the input or cancel.
      Swing.exceptionShow(e);
    }
  }

  /**
   * Checks run in a fixed order and the first failing one returns the result of Swing.msgNovalid,
   * which also names the field to focus; the task is modified only after every check has passed.
   */
  private boolean doSave() {
    // nájdená existujúca úloha
    Task f;
    // kontroly
    // názov
    String name = jName.getText().trim();
    if (name.isEmpty()) {
      return Swing.msgNovalid("Zadajte názov úlohy.", jName);
    }
    // The edited task may keep its own name: the match is compared by reference, so only a
    // different task object with that name is rejected.
    f = App.tasker.findTask(name);
    if (f != null && f != task) {
      return Swing.msgNovalid("Úloha so zadaným názvom už existuje.", jName);
    }
    // command
    String command = jCommand.getText().trim();
    if (command.isEmpty()) {
      return Swing.msgNovalid("Zadajte príkaz.", jCommand);
    }
    // dir
    String dir = jDir.getText().trim();
    // The directory is optional; when it is empty neither the directory nor the command file is
    // checked on disk.
    if (!dir.isEmpty()) {
      if (!(new File(dir)).isDirectory()) {
        return Swing.msgNovalid("Zadaný adresár neexistuje.", jDir);
      }
      // The command is looked up as a file inside the given directory, not on any search path.
      if (!(new File(dir, command)).isFile()) {
        return Swing.msgNovalid("Príkaz nebol nájdený v zadanom adresári.", jCommand);
      }
    }
    // params
    String params = jParams.getText().trim();
    // mail
    String mail = jMail.getText().trim();
    // maxDuration
    int duration = Task.minutesFromString(jDuration.getText());
    // enabled
    boolean enabled = jAuto.isSelected();
    //start
    int start = Task.minutesFromString(jStart.getText());
    // Start-time clashes are checked only for auto-started tasks, so a disabled task may share a
    // start time with another task.
    if (enabled) {
      f = App.tasker.findTaskStartEnabled(start);
      if (f != null && f != task) {
        return Swing.msgNovalid("Čas štartu úlohy je už naplánovaný pre úlohu '" + f.name + "'.", jStart);
      }
    }
    // repeat
    int repeat = Task.minutesFromString(jRepeat.getText());
    // end
    int end = Task.minutesFromString(jEnd.getText());
    // For example a start of 480 with an end of 480 is rejected, which matches the red colour
    // shown by reshowTimes.
    if (enabled && repeat > 0 && end <= start) {
      return Swing.msgNovalid("Čas ukončenia príkazu je pred časom štartu.", jEnd);
    }
    // days
    int days = makeDays();
    // A task that is not auto-started may be saved with no days selected.
    if (enabled && days == 0) {
      return Swing.msgNovalid("Nie je zvolený žiaden deň.", jPon);
    }
    // nastavenie úlohy
    task.set(name, dir, command, params, mail, duration, enabled, start, repeat, end, days);
    return true;
  }

  // editácia úlohy task. Vráti true, ak bola úloha uložená
  public boolean edit(Task task) {
    // saved is reset for every call so a reused dialog does not report an earlier save. Because
    // the dialog is modal, setVisible blocks until dispose, and only then is saved read.
    saved = false;
    // Modality is set again so that setVisible below blocks until the dialog is disposed.
    this.setModal(true);
    setTask(task);
    // The dialog is centred after setTask fills it and before it is shown.
    Swing.windowCenter(this);
    this.setVisible(true);
    return saved;
  }

}
