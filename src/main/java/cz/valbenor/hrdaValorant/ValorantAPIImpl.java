/*
 * Implements the plugin's public ValorantAPI by looking up arenas by name through ArenaManager and
 * passing start, stop, cancel and forced-win requests to the matching Arena. It also keeps a list
 * of match-end listeners that fireMatchEnd notifies. Unknown arena names are ignored, except that
 * startMatch reports them by returning false.
 */
package cz.valbenor.hrdaValorant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class ValorantAPIImpl implements HrdaValorant.ValorantAPI {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;
    /**
     * Listeners run in registration order; registering the same one twice makes it run twice per
     * match end.
     */
    private final List<Consumer<HrdaValorant.MatchResult>> callbacks = new ArrayList<>();

    public ValorantAPIImpl(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
    }

    @Override
    public void registerMatchCallback(Consumer<HrdaValorant.MatchResult> callback) {
        callbacks.add(callback);
    }

    public void fireMatchEnd(HrdaValorant.MatchResult result) {
        for (Consumer<HrdaValorant.MatchResult> callback : callbacks) {
            // Each listener runs on its own: an exception is logged and the loop moves on to the
            // next listener.
            try {
                callback.accept(result);
            } catch (Exception e) {
                plugin.getLogger().warning("Chyba pri volani API callbacku: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean startMatch(String arenaName, Collection<UUID> teamA, Collection<UUID> teamB,
            Arena.MatchOptions opts) {
        Arena arena = arenaManager.getArena(arenaName);
        // For an unknown arena name no match is started and the caller gets false.
        if (arena == null)
            return false;
        return arena.startEventMatch(teamA, teamB, opts);
    }

    @Override
    public void stopMatch(String arenaName) {
        Arena arena = arenaManager.getArena(arenaName);
        if (arena != null) {
            arena.terminateGame();
        }
    }

    @Override
    public Collection<String> getFreeArenas() {
        List<String> freeArenas = new ArrayList<>();
        for (Arena arena : arenaManager.getArenas().values()) {
            // An arena counts as free only while it is in LOBBY with nobody in it, so a lobby
            // holding one waiting player is left out.
            if (arena.getGameState() == GameState.LOBBY && arena.getPlayers().isEmpty()) {
                freeArenas.add(arena.getName());
            }
        }
        return freeArenas;
    }

    @Override
    public void cancelMatch(String arenaName) {
        Arena arena = arenaManager.getArena(arenaName);
        if (arena != null) {
            arena.cancelMatchAsDraw();
        }
    }

    @Override
    public void forceWin(String arenaName, String winningSide) {
        Arena arena = arenaManager.getArena(arenaName);
        if (arena != null) {
            arena.endMatchAndCleanup(winningSide);
        }
    }
}
