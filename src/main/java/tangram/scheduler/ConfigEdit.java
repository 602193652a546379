/*
 * Modal dialog that edits the mail fields of a Config. edit copies the values into the controls
 * and blocks in setVisible until the dialog is disposed. The save button runs doSave, which
 * validates and writes back into the Config only on success, and edit then returns whether that
 * happened. Cancel, Escape and the close button dispose without touching the Config, and
 * persisting a changed Config is left to the caller.
 */
package tangram.scheduler;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import tangram.library.TngSmtp;
import tangram.library.TngUtilities;

public class ConfigEdit extends JDialog{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private GridBagLayout gridBagLayout3 = new GridBagLayout();
  private JPanel jPanelBase = new JPanel();
  private JPanel jPanelBottom = new JPanel();
  private JCheckBox jMailEnabled = new JCheckBox();
  private JLabel jLabelSender = new JLabel();
  private JTextField jSender = new JTextField();
  private JTextField jServer = new JTextField();
  private JLabel jLabelServer = new JLabel();
  private JTextField jPort = new JTextField();
  private JLabel jLabelPort = new JLabel();
  private JLabel jLabelUser = new JLabel();
  private JTextField jUser = new JTextField();
  private JLabel jLabelPassword = new JLabel();
  private JPasswordField jPassword = new JPasswordField();
  private JLabel jLabelSecurity = new JLabel();
  private JComboBox jSecurity = new JComboBox();
  private JButton jOk = new JButton();
  private JButton jCancel = new JButton();

  /**
   * Set by setConfig and written to only by doSave.
   */
  private Config config;
  /**
   * Reset in edit, set by saveAndDispose, and read once the modal dialog has closed.
   */
  private boolean saved;

  /**
   * Passing true makes the dialog modal, which edit relies on to block. A layout failure is shown
   * as a dialog rather than thrown, leaving a partly built dialog.
   */
  public ConfigEdit(Frame parent,String title){
    super(parent,title,true);
    try
    {
      jbInit();
    }
    catch(Throwable e)
    {
      Swing.exceptionShow(e);
    }
  }

  private void jbInit()
  throws Exception
  {
    // Two grid columns: right-aligned labels in column 0 with a 6-pixel gap, and fields in column
    // 1 with weightx 1, so only the fields widen with the dialog.
    setSize(new Dimension(432,290));
    setLayout(gridBagLayout1);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    jPanelBase.setLayout(gridBagLayout2);
    jPanelBottom.setLayout(gridBagLayout3);
    jLabelSender.setText("Odosielateľ");
    jLabelSender.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabelServer.setText("Mailový server");
    jLabelServer.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabelPort.setText("Mailový port");
    jLabelPort.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabelSecurity.setText("Zabezpečenie");
    jLabelSecurity.setHorizontalAlignment(SwingConstants.RIGHT);
    jPanelBase.add(jMailEnabled,
      new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL,new Insets(0,0,3,0),0,0));
    jPanelBase.add(jLabelSender,
      new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,
        new Insets(0,0,0,6),0,0));
    jPanelBase.add(jSender,
      new GridBagConstraints(1,1,1,1,1,0,GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    jPanelBase.add(jLabelServer,
      new GridBagConstraints(0,2,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,
        new Insets(0,0,0,6),0,0));
    jPanelBase.add(jServer,
      new GridBagConstraints(1,2,1,1,1,0,GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    jPanelBase.add(jLabelPort,
      new GridBagConstraints(0,3,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,
        new Insets(0,0,0,6),0,0));
    jPanelBase.add(jPort,
      new GridBagConstraints(1,3,1,1,1,0,GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    jPanelBase.add(jLabelUser,
      new GridBagConstraints(0,4,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,
        new Insets(0,0,0,6),0,0));
    jPanelBase.add(jUser,
      new GridBagConstraints(1,4,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
        new Insets(0,0,0,0),0,0));
    jPanelBase.add(jLabelPassword,
      new GridBagConstraints(0,5,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,
        new Insets(0,0,0,6),0,0));
    jPanelBase.add(jPassword,
      new GridBagConstraints(1,5,1,1,1,0,GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    jPanelBase.add(jLabelSecurity,
      new GridBagConstraints(0,6,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,
        new Insets(0,0,0,6),0,0));
    jPanelBase.add(jSecurity,
      new GridBagConstraints(1,6,1,1,1,0,GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    // The field panel takes all spare space, which pushes the button row to the bottom.
    this.add(jPanelBase,
      new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,new Insets(10,6,0,6),0,0));
    jPanelBottom.add(jOk,
      new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,
        GridBagConstraints.NONE,new Insets(0,0,0,6),0,0));
    jPanelBottom.add(jCancel,
      new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.CENTER,
        GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    // With no weight and no fill, the button row keeps its preferred size, centred below the
    // fields.
    this.getContentPane().add(jPanelBottom,
      new GridBagConstraints(0,1,2,1,0,0,GridBagConstraints.CENTER,
        GridBagConstraints.NONE,new Insets(6,0,6,0),0,0));

    jOk.setText("Uložiť");
    jOk.addActionListener(e->saveAndDispose());

    jCancel.setText("Zrušiť");
    jCancel.addActionListener(e->dispose());

    jOk.setIcon(Icons.getIcon("ok.png"));
    jCancel.setIcon(Icons.getIcon("cancel.png"));
    jLabelUser.setText("Užívateľ");
    jLabelUser.setHorizontalAlignment(SwingConstants.RIGHT);
    jLabelPassword.setText("Heslo");
    jLabelPassword.setHorizontalAlignment(SwingConstants.RIGHT);
    jMailEnabled.setText("Odoslať mail po skončení úlohy");
    // A ChangeListener also fires on rollover and press, not only on selection; repeating
    // jMailEnabledChanged does no harm because it only copies the current state.
    jMailEnabled.addChangeListener(e->jMailEnabledChanged());
    // Escape anywhere in the window clicks Cancel, so it behaves exactly like pressing the button.
    jCancel.registerKeyboardAction(e->jCancel.doClick(),KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Security choices come from TngSmtp.SECURITIES; setConfig selects the stored value among
    // them.
    jSecurity.setModel(new DefaultComboBoxModel(TngSmtp.SECURITIES));
  }

  /**
   * When validation fails, saved stays false and the dialog stays open for correction; a thrown
   * error also keeps it open.
   */
  private void saveAndDispose(){
    try{
      saved = doSave();
      if (saved) dispose();
    }catch(Throwable e){
      Swing.exceptionShow(e);
    }
  }

  /**
   * The security combo box is not included here, so it stays enabled even when mail is off.
   */
  private void jMailEnabledChanged(){
    boolean enabled = jMailEnabled.isSelected();
    jSender.setEnabled(enabled);
    jServer.setEnabled(enabled);
    jPort.setEnabled(enabled);
    jUser.setEnabled(enabled);
    jPassword.setEnabled(enabled);
  }

  /**
   * setVisible on a modal dialog returns only after dispose, so saved is read once the user is
   * finished; it is reset first so the result of an earlier edit is not reused.
   */
  public boolean edit(Config config){
    saved = false;
    setModal(true);
    setConfig(config);
    Swing.windowCenter(this);
    setVisible(true);
    return saved;
  }

  private void setConfig(Config config){
    this.config = config;
    jMailEnabled.setSelected(config.mailEnabled);
    jSender.setText(config.mailSender);
    jServer.setText(config.mailServer);
    jPort.setText(Integer.toString(config.mailPort));
    jUser.setText(config.mailUser);
    jPassword.setText(config.mailPassword);
    jSecurity.setSelectedItem(config.mailSecurity);
    // Called directly because setSelected fires no change event when the box already has that
    // state, which would leave the fields' enabled state stale.
    jMailEnabledChanged();
  }

  /**
   * Reads and trims every field, validates only when mail is enabled, then copies all values into
   * config. Each failed check focuses the offending control, warns and returns false through
   * msgNovalid; config stays unchanged because no assignment has run yet.
   */
  private boolean doSave(){
    boolean enabled = jMailEnabled.isSelected();
    String sender   = jSender.getText().trim();
    String server   = jServer.getText().trim();
    String port     = jPort.getText().trim();
    String user     = jUser.getText().trim();
    String password = new String(jPassword.getPassword()).trim();
    String security = (String)jSecurity.getSelectedItem();

    // Parsed before the checks so the range test can use it; when mail is disabled the parsed
    // value is stored without any check.
    int portVal = TngUtilities.strToInt(port,0);

    if (enabled){
      if (sender.length() == 0) return Swing.msgNovalid("Zadajte odosielateľa.",jSender);
      if (server.length() == 0) return Swing.msgNovalid("Zadajte mailový server.",jServer);
      if (port.length() == 0) return Swing.msgNovalid("Zadajte mailový port.",jPort);
      // Catches text that is present but not a usable port: for example, 70000 is rejected, as is
      // any value of 0 or less.
      if (portVal<=0||portVal>65535) return Swing.msgNovalid("Mailový port musí byť číslo od 1 do 65535.",jPort);
      if (security.length() == 0) return Swing.msgNovalid("Zadajte zabezpečenie.",jSecurity);
    }

    // All fields are copied, including user and password, which are never required.
    config.mailEnabled        = enabled;
    config.mailSender         = sender;
    config.mailServer         = server;
    config.mailPort           = portVal;
    config.mailUser           = user;
    config.mailPassword       = password;
    config.mailSecurity       = security;
    return true;
  }
}
