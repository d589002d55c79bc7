package com.melravia.karaoke.queue

/** Transport commands for the player, sent through [QueueManager.commands]. */
enum class PlayerCommand { PLAY, PAUSE, RESTART }
