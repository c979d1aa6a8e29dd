package cz.valbenor.hrdaValorant;

/**
 * Arena phases; falling below the minimum height kills only in BUY_PHASE, LIVE and ROUND_END.
 */
public enum GameState {
    LOBBY,       // Čekání na hráče
    BUY_PHASE,   // Nakupování
    LIVE,        // Boj
    ROUND_END,   // Konec kola
    ENDING;      // Konec hry
}
