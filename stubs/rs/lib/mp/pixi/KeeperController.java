// Stand-in for the renderer root's keeper controller (rs.lib.mp.pixi): keeps the handler it is given.
package rs.lib.mp.pixi;

public class KeeperController {
    private ui.KeeperHandler handler;

    public ui.KeeperHandler getHandler() {
        return handler;
    }

    public void setHandler(ui.KeeperHandler handler) {
        this.handler = handler;
    }
}
