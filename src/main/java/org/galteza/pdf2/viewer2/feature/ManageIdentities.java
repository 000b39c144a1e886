/*
 * Lets the user manage a KeyStore from a dialog. action creates a new KeyStoreManager and, only if
 * loadKeyStore succeeds, builds a tabbed body of alias lists, each above a details panel, plus
 * reload and save-as buttons, then shows it. The keyStoreManager field is the shared state: it is
 * replaced on each action call and read by createBody, createDetailsPanel, runCommand and, through
 * their ManageIdentities reference, by the nested task and dialogs. The nested classes are a
 * long-running task that creates a self-signed key, a renderer that turns country codes into
 * names, an alias list that filters entries by kind, and dialogs that save or discard changes,
 * check a key password and validate a new identity's fields.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.KeyStoreManager;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;
import org.galteza.pdf2.viewer2.util.DialogPanel;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;
import org.galteza.pdf2.viewer2.util.LongRunningTask;

/**
 * Manage the user's digital identities: open a KeyStore, list its identities and certificates,
 * create a self-signed identity, show, export or delete an entry, and save the KeyStore.
 */
public class ManageIdentities extends ViewerWidget {

    /**
     * Replaced by a new manager on every action call; the nested classes read it through their
     * ManageIdentities reference, so they always see whichever KeyStore was loaded last.
     */
    KeyStoreManager keyStoreManager;
    private PDFViewer viewer;

    public ManageIdentities() {
        super("ManageIdentities");
        setMenu("Edit\tManageIdentities");
    }

    public void initialize(PDFViewer viewer) {
        super.initialize(viewer);
        this.viewer = viewer;
        // The country names for the renderers, in the user's language
        String[] countries = Locale.getISOCountries();
        // Only missing iso3166 keys are filled, so an entry already put into UIManager is kept.
        // For example, with no "iso3166.FR" entry, the display name of Locale("", "FR") in the
        // default locale is stored.
        for (int i = 0; i < countries.length; i++) {
            if (UIManager.get("iso3166." + countries[i]) == null) {
                UIManager.put("iso3166." + countries[i], new Locale("", countries[i]).getDisplayCountry());
            }
        }
    }

    /**
     * No document is needed, since action works only on the KeyStore and never reads the viewer's
     * document.
     */
    public boolean isDocumentRequired() {
        return false;
    }

    public void action(ViewerEvent event) {
        JComponent root = event.getViewer();
        try {
            // A fresh manager each time. If loadKeyStore returns false, the method returns before
            // any dialog is built.
            keyStoreManager = new KeyStoreManager();
            if (!keyStoreManager.loadKeyStore(root)) {
                return;
            }
            // The tabs sit in a panel of their own, and that panel is passed to the reload
            // listener along with root.
            ManagementDialog dialog = new ManagementDialog(this, true, root);
            JPanel body = new JPanel(new BorderLayout());
            body.add(createBody(root));
            dialog.addComponent(body);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton reload = new JButton(label("Reload"));
            reload.addActionListener(new ReloadKeyStoreAction(this, root, body));
            buttons.add(reload);
            JButton saveAs = new JButton(label("SaveAs"));
            saveAs.addActionListener(new CommandListener(this, root));
            buttons.add(saveAs);
            dialog.addComponent(buttons);
            // The accept button is relabeled with the Save string. This dialog's accept is where
            // changes get written.
            dialog.setButtonText("ok", UIManager.getString("PDFViewer.Save"));
            dialog.showDialog(root, UIManager.getString("PDFViewer.DigitalIdentities"));
        } catch (Exception e) {
            // Any failure while loading the KeyStore or building and showing the dialog is
            // reported to the user instead of being thrown.
            Util.displayThrowable(e, root);
        }
    }

    /**
     * Falls back to the key itself. For example, label("Reload") returns "Reload" when
     * PDFViewer.Reload is not defined.
     */
    private static String label(String name) {
        String s = UIManager.getString("PDFViewer." + name);
        return s == null ? name : s;
    }

    /**
     * Create the body of the dialog: a tab each for the identities, the other people's
     * certificates and the certificate authorities of the KeyStore
     */
    JComponent createBody(JComponent root) {
        JTabbedPane tabs = new JTabbedPane();
        String[] names = { "Identities", "Certificates", "Authorities" };
        // Types 0, 1 and 2 give the three tabs. Every list may delete entries, but only type 0 may
        // create self-signed identities.
        for (int type = 0; type < names.length; type++) {
            FilteredAliasList list = new FilteredAliasList(true, type == 0, type);
            list.setKeyStoreManager(keyStoreManager);
            JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            JPanel top = new JPanel(new BorderLayout());
            top.add(new JScrollPane(list), BorderLayout.CENTER);
            // Only the identities tab passes this test, so only it gets the new-identity and
            // check-password buttons.
            if (list.canCreateSelfSigned()) {
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
                JButton create = new JButton(label("NewIdentity"));
                create.addActionListener(new NewEntryListener(this, root, list));
                buttons.add(create);
                JButton check = new JButton(label("CheckPassword"));
                check.addActionListener(new ListCommandListener(this, root, list));
                buttons.add(check);
                top.add(buttons, BorderLayout.SOUTH);
            }
            pane.setTopComponent(top);
            // The list was just created and nothing is selected yet, so this starts as the empty
            // details panel. The selection listener added below is given the split pane so later
            // selections can be shown.
            pane.setBottomComponent(createDetailsPanel(root, list, true));
            pane.setPreferredSize(new Dimension(480, 360));
            // With the 480x360 preferred size, this leaves the top 160 pixels to the list and the
            // rest to the details.
            pane.setDividerLocation(160);
            list.addListSelectionListener(new DetailsListener(this, pane, root, list, true));
            tabs.addTab(label(names[type]), pane);
        }
        return tabs;
    }

    /**
     * Create the panel showing the entry selected in the list: its certificate's subject, issuer
     * and dates, and (when <code>management</code> is set) buttons to show, export or delete it.
     */
    JComponent createDetailsPanel(JComponent root, KeyStoreAliasList list, boolean management) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The alias is null when nothing is selected.
        String alias = (String)list.getSelectedValue();
        KeyStore ks = keyStoreManager.getKeyStore();
        X509Certificate cert = null;
        try {
            // getCertificate gives null for an alias without a certificate. A certificate of
            // another type fails the cast and is caught below, so both cases yield the empty
            // panel.
            cert = alias == null || ks == null ? null : (X509Certificate)ks.getCertificate(alias);
        } catch (Exception e) {
            // Not an X.509 certificate: nothing to show
        }
        if (cert == null) {
            return panel;
        }
        // Dates use the default locale's date style.
        DateFormat df = DateFormat.getDateInstance();
        JPanel facts = new JPanel(new GridLayout(0, 1));
        facts.add(new JLabel(cert.getSubjectX500Principal().getName()));
        facts.add(new JLabel(cert.getIssuerX500Principal().getName()));
        // The validity period, as "from - to".
        facts.add(new JLabel(df.format(cert.getNotBefore()) + " - " + df.format(cert.getNotAfter())));
        panel.add(facts, new RowConstraints(0));
        if (management) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton show = new JButton(label("ShowCertificate"));
            show.addActionListener(new CertificateListener(root, cert));
            buttons.add(show);
            JButton export = new JButton(label("ExportCertificate"));
            // The default export file name comes from the alias; for example, alias "signer"
            // suggests "signer.cer".
            export.addActionListener(new AliasActionListener(this, root, ks, list, alias + ".cer"));
            buttons.add(export);
            // In createBody every list is created with canDelete true. So on these tabs the Delete
            // button is always added when management is set.
            if (list.canDelete()) {
                JButton delete = new JButton(UIManager.getString("PDFViewer.Delete"));
                delete.addActionListener(new DeleteEntryListener(this, root, alias, list));
                buttons.add(delete);
            }
            panel.add(buttons, new RowConstraints(1));
        }
        return panel;
    }

    /**
     * Export the certificate of the alias to a file the user chooses, <code>fileName</code> by
     * default
     */
    void processAlias(JComponent root, KeyStore keystore, String alias, String fileName) throws Exception {
        if (alias == null) {
            return;
        }
        // If the alias has no certificate, the short-circuit below skips the chooser and nothing
        // is written.
        Certificate cert = keystore.getCertificate(alias);
        JFileChooser chooser = Util.fixFileChooser(new JFileChooser());
        chooser.setSelectedFile(new File(fileName));
        if (cert != null && chooser.showSaveDialog(root) == JFileChooser.APPROVE_OPTION) {
            // The stream is closed in finally even when writing fails. The failure still
            // propagates to the caller.
            OutputStream out = new FileOutputStream(chooser.getSelectedFile());
            try {
                // getEncoded gives the certificate's binary encoding, which for X.509 is ASN.1
                // DER.
                out.write(cert.getEncoded());
            } finally {
                out.close();
            }
        }
    }

    /**
     * Save the KeyStore to a file and with a password the user chooses
     */
    void runCommand(JComponent root) throws Exception {
        keyStoreManager.saveKeyStore(root);
    }

    /**
     * Ask for the password of the identity selected in the list, and check it
     */
    void runListCommand(JComponent root, KeyStoreAliasList list) throws Exception {
        // With nothing selected, no password is asked for.
        if (list.getSelectedValue() == null) {
            return;
        }
        JPasswordField password = new JPasswordField(20);
        PasswordDialog dialog = new PasswordDialog(list, password);
        dialog.addComponent(password);
        dialog.showDialog(root, UIManager.getString("PDFViewer.DigitalIdentities"));
    }

    /**
     * Ask the user for the names of a new self-signed identity and its password, and create it
     * under the alias (the name given, if null)
     */
    void createNewEntry(JComponent root, KeyStoreAliasList list, String alias) throws Exception {
        JTextField name = new JTextField(20), unit = new JTextField(20), org = new JTextField(20);
        JTextField city = new JTextField(20), state = new JTextField(20);
        JComboBox country = new JComboBox(Locale.getISOCountries());
        country.setRenderer(new CountryRenderer());
        // Preselects the default locale's country code. For a non-editable combo box, a code that
        // is not in the list leaves the selection unchanged.
        country.setSelectedItem(Locale.getDefault().getCountry());
        JPasswordField password = new JPasswordField(20), confirm = new JPasswordField(20);
        IdentityDialog dialog = new IdentityDialog(name, unit, org, city, state, password, confirm);
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        String[] labels = { "Name", "Unit", "Organization", "City", "State", "Country", "Password", "ConfirmPassword" };
        JComponent[] fields = { name, unit, org, city, state, country, password, confirm };
        for (int i = 0; i < labels.length; i++) {
            form.add(new JLabel(label(labels[i])));
            form.add(fields[i]);
        }
        dialog.addComponent(form);
        if (dialog.showDialog(root, UIManager.getString("PDFViewer.DigitalIdentities"))) {
            if (alias == null) {
                String n = name.getText().trim();
                // Picks the first non-blank of name, organization and unit, all trimmed. For
                // example, blank name and organization with unit "Sales" gives alias "Sales".
                alias = n.length() > 0 ? n : org.getText().trim().length() > 0 ? org.getText().trim() : unit.getText().trim();
            }
            // The task is started against the viewer stored by initialize, while the dialogs above
            // are shown over root.
            new SelfSignedKeyTask(this, alias, name, unit, org, city, state, country, password).start(viewer, UIManager.getString("PDFViewer.DigitalIdentities"));
        }
    }

    /**
     * This task creates a new self-signed key in the keystore, valid for 730 days
     */
    static class SelfSignedIdentityTask extends LongRunningTask {

        /**
         * Keeps the text components themselves, not their text, so run reads whatever the fields
         * hold when the task executes.
         */
        SelfSignedIdentityTask(ManageIdentities manageIdentities, String alias, JTextField name, JTextField unit, JTextField org, JTextField city, JTextField state, JComboBox country, JPasswordField password) {
            super();
            this.identities = manageIdentities;
            this.alias = alias;
            this.name = name;
            this.unit = unit;
            this.org = org;
            this.city = city;
            this.state = state;
            this.country = country;
            this.password = password;
        }

        /**
         * Key creation cannot be cancelled and reports no real progress, so the task gives a fixed
         * halfway value.
         */
        public boolean isCancellable() {
            return false;
        }

        public float getProgress() {
            return 0.5f;
        }

        public void run() throws GeneralSecurityException {
            // The country is the selected ISO code and the password goes over as a char array. 730
            // days is about two years of validity.
            identities.keyStoreManager.createSelfSignedKey(this.alias, this.name.getText(), this.unit.getText(), this.org.getText(), this.city.getText(), this.state.getText(), (String)this.country.getSelectedItem(), this.password.getPassword(), 730);
        }

        final String alias;
        final JTextField name;
        final JTextField unit;
        final JTextField org;
        final JTextField city;
        final JTextField state;
        final JComboBox country;
        final JPasswordField password;
        final ManageIdentities identities;
    }

    /**
     * This listCellRenderer translates a country code into a full country name
     */
    static class CountryCodeRenderer extends DefaultListCellRenderer {
  
        CountryCodeRenderer(ManageIdentities manageIdentities) {
            super();
            this.identities = manageIdentities;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSel, boolean hasF) {
            // The cell shows the UIManager string under "iso3166." plus the code, rather than the
            // code itself. initialize fills in those strings.
            return super.getListCellRendererComponent(list, UIManager.getString("iso3166."+value), index, isSel, hasF);
        }

        final ManageIdentities identities;
    }

    /**
     * KeyStoreAliasList that displays private key entries (type 0), or
     * trusted certificate entries of the requested kind (type 1: end-entity
     * certificates, otherwise the rest)
     */
    static class EntryTypeAliasList extends KeyStoreAliasList {

        EntryTypeAliasList(ManageIdentities manageIdentities, boolean canDelete, boolean canCreateSelfSigned, int type) {
            super(canDelete, canCreateSelfSigned);
            this.identities = manageIdentities;
            this.type = type;
        }

        public boolean isDisplayed(KeyStore keystore, String alias) {
            try {
                // Type 0 keeps only private key entries. Every other type looks only at trusted
                // certificate entries.
                if (this.type == 0) {
                    if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                        return true;
                    }
                } else {
                    if (keystore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
                        X509Certificate x509Certificate = (X509Certificate)keystore.getCertificate(alias);
                        boolean endEntity = false;
                        try {
                            // A v3 certificate without CA basic constraints
                            endEntity = x509Certificate.getVersion() == 3 && x509Certificate.getBasicConstraints() == -1;
                        }
                        catch (Exception exception) {
                            throw exception;
                        }
                        // Type 1 keeps end-entity certificates, and any other type keeps the rest.
                        // For example, a v3 certificate with basic constraints 0 is a CA, so
                        // endEntity is false and it shows only on the authorities tab. A v1
                        // certificate also lands there.
                        return endEntity == (this.type == 1);
                    }
                }
                return false;
            }
            catch (Exception exception) {
                // Any error while inspecting an entry hides that entry rather than stopping the
                // whole list.
                exception.printStackTrace();
                return false;
            }
        }

        final int type;
        final ManageIdentities identities;
    }

    /**
     * DialogPanel that discards keystore changes when Cancel is pressed,
     * and saves them when the dialog is accepted
     */
    static class KeyStoreSavingDialog extends DialogPanel {

        KeyStoreSavingDialog(ManageIdentities manageIdentities, boolean cancellable, JComponent root) {
            super(cancellable);
            this.identities = manageIdentities;
            this.root = root;
        }

        public void cancelDialog() {
            super.cancelDialog();
            // The superclass cancel runs first, and then the manager's unsaved changes are thrown
            // away.
            identities.keyStoreManager.cancelKeyStore();
        }

        public void acceptDialog() {
            try {
                // An unchanged KeyStore is accepted without saving.
                if (identities.keyStoreManager.isChanged()) {
                    try {
                        // First a save without asking the user. If it fails, the error is shown
                        // and the user is asked through root; if that save returns false, the
                        // method returns and the dialog stays open.
                        identities.keyStoreManager.saveKeyStore();
                    }
                    catch (Exception exception) {
                        Util.displayThrowable(exception, this.root);
                        if (!identities.keyStoreManager.saveKeyStore(this.root)) {
                            return;
                        }
                    }
                }
                super.acceptDialog();
            }
            catch (Exception exception) {
                // An exception from the second save also skips super.acceptDialog, so the dialog
                // stays open after the error is shown.
                Util.displayThrowable(exception, this.root);
            }
        }

        final JComponent root;
        final ManageIdentities identities;
    }

    /**
     * This dialog checks the password entered for the identity selected in the list.
     */
    static class KeyPasswordDialog extends DialogPanel {

        KeyPasswordDialog(ManageIdentities manageIdentities, KeyStoreAliasList keyStoreAliasList, JPasswordField passwordField) {
            super();
            this.identities = manageIdentities;
            this.list = keyStoreAliasList;
            this.password = passwordField;
        }

        public String validateDialog() {
            try {
                // Only checks that the key can be recovered with the typed password; the key
                // itself is not kept. Any exception, such as a wrong password or no alias, gives
                // the wrong-password message, and null means the input is accepted.
                this.list.getKeyStoreManager().getKeyStore().getKey((String)this.list.getSelectedValue(), this.password.getPassword());
            }
            catch (Exception exception) {
                return UIManager.getString("PDFViewer.WrongPassword");
            }
            return null;
        }

        final KeyStoreAliasList list;
        final JPasswordField password;
        final ManageIdentities identities;
    }

    /**
     * This is the dialog which asks the user for the attributes of a new self-signed identity.
     */
    static class IdentityFieldsDialog extends DialogPanel {

        IdentityFieldsDialog(ManageIdentities manageIdentities, JTextField name, JTextField unit, JTextField org, JTextField city, JTextField state, JPasswordField password, JPasswordField confirmPassword) {
            super();
            this.identities = manageIdentities;
            this.name = name;
            this.unit = unit;
            this.org = org;
            this.city = city;
            this.state = state;
            this.password = password;
            this.confirmPassword = confirmPassword;
        }

        public String validateDialog() {
            // Trimmed only for this emptiness test: at least one of name, unit or organization
            // must have non-blank text.
            String names = new StringBuffer().append(this.name.getText().trim()).append(this.unit.getText().trim()).append(this.org.getText().trim()).toString();
            if (names.length() == 0) {
                return UIManager.getString("PDFViewer.OneNameRequired");
            }
            // The quote test covers all five text fields, untrimmed, including city and state.
            if ((names = new StringBuffer().append(this.name.getText()).append(this.unit.getText()).append(this.org.getText()).append(this.city.getText()).append(this.state.getText()).toString()).indexOf("\"") >= 0) {
                return Util.getUIString("PDFViewer.InvalidWhy", "No \" allowed in Name");
            }
            // Checked before the emptiness test below. Two empty fields match here and are then
            // rejected with the choose-password message; only the first failing check's message is
            // returned.
            if (!Arrays.equals(this.password.getPassword(), this.confirmPassword.getPassword())) {
                return UIManager.getString("PDFViewer.PasswordMismatch");
            }
            if (this.password.getPassword().length == 0) {
                return UIManager.getString("PDFViewer.ChoosePassword");
            }
            return null;
        }

        final JTextField name;
        final JTextField unit;
        final JTextField org;
        final JTextField city;
        final JTextField state;
        final JPasswordField password;
        final JPasswordField confirmPassword;
        final ManageIdentities identities;
    }
}
