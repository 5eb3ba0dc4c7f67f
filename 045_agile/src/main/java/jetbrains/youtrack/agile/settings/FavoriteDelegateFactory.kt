/*
 * Creates a new FavoriteDelegate on every invoke, so delegates share no instance state.
 */
package jetbrains.youtrack.agile.settings

private object FavoriteDelegateFactory : () -> FavoriteDelegate {
    public override fun invoke(): FavoriteDelegate {
        return FavoriteDelegate()
    }
}
