# H-canvas (issue 3): Engine is GameCanvas; the static repaint goes to the canvas; the pause flag
# has one name, GameCanvas.paused (a message box sets paused and its close cleared menuOpen).
EDITS = [
    (5, 'w', 'Engine', 'GameCanvas'),
    (9, 's1', 'GameCanvas.repaint();', 'canvas.repaint();'),
    (1, 's', 'GameCanvas.menuOpen', 'GameCanvas.paused'),
    (2, 's1', 'GameCanvas.overlayActive', 'GameCanvas.paused'),
    (4, 's1', 'GameCanvas.scrollPaused', 'GameCanvas.paused'),
]
