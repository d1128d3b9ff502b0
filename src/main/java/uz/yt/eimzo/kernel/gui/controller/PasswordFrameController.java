package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import uz.yt.eimzo.kernel.gui.PasswordDialog;

public class PasswordFrameController {
    public static int TIMEOUT = 60000;

    public class CloseByTimeout implements Runnable {
        private final AtomicBoolean running = new AtomicBoolean(false);
        final PasswordDialog passwordDialog;
        private final ActionListener actionListener;


        public CloseByTimeout(PasswordDialog passwordDialog, ActionListener actionListener) {
            this.passwordDialog = passwordDialog;
            this.actionListener = actionListener;
        }


        @Override
        public void run() {
            running.set(true);
            int time = TIMEOUT / 1000;
            while (running.get()) {
                passwordDialog.setTitle("Отмена через " + time + " секунд");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                if (time <= 0) {
                    actionListener.actionPerformed(null);
                    running.set(false);
                    return;
                }
                time--;
            }
        }

        private void stop() {
            running.set(false);
        }

        public AtomicBoolean getRunning() {
            return running;
        }
    }

    public class PasswordInfo {
        private boolean ok;
        private char[] password;
        private boolean saveTemporary;

        public boolean isOk() {
            return ok;
        }

        public char[] getPassword() {
            return password;
        }

        public boolean isSaveTemporary() {
            return saveTemporary;
        }
    }

    final PasswordInfo passwordInfo = new PasswordInfo();

    public abstract class CustomActionListener implements ActionListener {
        private AtomicBoolean running;

        public void setRunning(AtomicBoolean running) {
            this.running = running;
        }
    }

    private boolean checkBoxVisible;

    public void getPassword(String title, String text) {
        passwordInfo.ok = false;
        PasswordDialog passwordDialog = new PasswordDialog(null, true);
        passwordDialog.setDefaultCloseOperation(PasswordDialog.DISPOSE_ON_CLOSE);
        passwordDialog.setAlwaysOnTop(true);
        passwordDialog.setAutoRequestFocus(true);

        passwordDialog.cbRemember.setVisible(this.checkBoxVisible);
        passwordDialog.cbRemember.setSelected(false);

        passwordDialog.lTitle.setText(title);
        passwordDialog.lText.setText(text);

        CustomActionListener cancelActionListener = new CustomActionListener() {
            AtomicBoolean running;

            @Override
            public void actionPerformed(ActionEvent e) {
                running.set(false);
                passwordInfo.ok = false;
                passwordDialog.setVisible(false);
            }

            @Override
            public void setRunning(AtomicBoolean running) {
                this.running = running;
            }
        };
        CloseByTimeout closeByTimeout = new CloseByTimeout(passwordDialog, cancelActionListener);
        AtomicBoolean running = closeByTimeout.getRunning();
        cancelActionListener.setRunning(running);
        passwordDialog.fPassword.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    running.set(false);
                    okPressed(passwordDialog);
                }
            }
        });

        passwordDialog.btnCancel.addActionListener(cancelActionListener);
        passwordDialog.btnOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                running.set(false);
                okPressed(passwordDialog);
            }
        });

        passwordDialog.setLocationRelativeTo(null);

        Thread t = new Thread(closeByTimeout);
        t.start();

        passwordDialog.setVisible(true);
        running.set(false);
    }

    private void okPressed(PasswordDialog passwordDialog) {
        char[] password = passwordDialog.fPassword.getPassword();
        if (password == null || password.length == 0) return;

        passwordInfo.ok = true;
        passwordInfo.password = password;
        passwordInfo.saveTemporary = passwordDialog.cbRemember.isSelected();
        passwordDialog.setVisible(false);
    }

    public PasswordInfo getPasswordInfo() {
        return passwordInfo;
    }

    /**
     * <p>Getter and setter methods</p>
     */
    public boolean isCheckBoxVisible() {
        return checkBoxVisible;
    }

    public void setCheckBoxVisible(boolean checkBoxVisible) {
        this.checkBoxVisible = checkBoxVisible;
    }

}
