# H-data: the shop list array is sized by itemCapacity, which the extras declare at the end of the
# class; a simple-name forward reference in a static initializer does not compile, the qualified
# name does (the constant is inlined).
EDITS = [
    (5, 's1', 'new byte[itemCapacity]', 'new byte[BattleMenu.itemCapacity]'),
]
