# H-pay (issue 8): pay screen edits.
EDITS = [
    # the message is sent; a failed send throws and reports false
    (10, 's1', '            message.setPayloadText(textBody);\n',
               '            message.setPayloadText(textBody);\n            connection.send(message);\n'),
    # P1's pay-list cases set the sent-message count (P10's actionMode2), not the message total
    # that startDialog then sets
    (1, 're', r'^(\s+)counter = ([01]);', r'\1actionMode2 = \2;'),
    # the item menu greys out entries already bought
    (3, 'w', 'isOptionDisabled', 'isFlagSet'),
    # key 3 in the play scene starts pay choice 6 (heal all), as the hint "3键治愈全员" says
    (1, 's1', '                // The state advances only on frames where no key above was consumed.\n',
              '                if (GameCanvas.isKeyPressed(512)) {\n'
              '                    actionMode2 = colCursor == 1 && restoreFlag ? 1 : 0;\n'
              '                    startDialog((byte) 0, (byte) 6);\n'
              '                    return;\n'
              '                }\n\n'
              '                // The state advances only on frames where no key above was consumed.\n'),
    # the battle waits while the revive offer (pay choice 7) is up; otherwise its turns run on,
    # reopen the offer and act on a fallen party
    (3, 's1', '                    updateBattle();\n                    break;\n',
              '                    if (!autoPlay) {\n                        updateBattle();\n                    }\n                    break;\n'),
]
