/**
 * Key (story) item, one record of other.dat (GameScreen.loadOtherData): name and description only.
 */
public class OtherData extends ItemBase {
}
