package fr.dalsania.autonome;

/** J15 and J16: update check, download and install. */
public class UpdateTest {
    static final String FAILURE = "Mise à jour impossible. Vérifiez la connexion Internet et réessayez.";
}
